/*
 * Shows a title-less dialog for entering a user's phone number with a country picker, and leaves
 * the submit action to the caller. showDialog builds the views and stores them in fields, so the
 * getters, the public button and dismissDialog work only after it has run. Each call replaces the
 * fields with those of a fresh dialog, and the previous dialog is no longer reachable through this
 * object.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.ui.component.CustomFontButton;

public class AddUserDialog {

    private Dialog dialog;

    private AppCompatSpinner countrySpinner;
    private EditText input_number;
    private EditText country_code;
    private Activity activity;
    private LinearLayout edt_layout;

    /**
     * No click listener is set here; callers attach their own submit behaviour after showDialog
     * assigns this field.
     */
    public CustomFontButton button;

    public void dismissDialog() {
        dialog.dismiss();
    }

    public EditText getCountry_code() {
        return country_code;
    }

    public EditText getInput_number() {
        return input_number;
    }

    public void showDialog(Activity a) {
        activity = a;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_adduser);
        input_number = dialog.findViewById(R.id.input_user);
        country_code = dialog.findViewById(R.id.user_country_code);
        edt_layout = dialog.findViewById(R.id.edt_layout);
        // Focus starts on the number field rather than on the spinner.
        input_number.requestFocus();

        countrySpinner = dialog.findViewById(R.id.country_spinner);
        // The spinner lists Cache.countriesList, so the positions it reports are indexes into that
        // list.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(dialog.getContext(), R.layout.item_device_config_spinner, R.id.config_name, Cache.countriesList);
        countrySpinner.setAdapter(adapter1);
        countrySpinner.setSelection(0);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection passes its list position, together with both input fields, to
                // Utility.fillPhoneNumber.
                Utility.fillPhoneNumber(position, country_code, input_number);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        button = dialog.findViewById(R.id.submit);

        // The back button only dismisses the dialog and leaves the entered values untouched.
        ImageButton buttonn = dialog.findViewById(R.id.back_btn);
        buttonn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
