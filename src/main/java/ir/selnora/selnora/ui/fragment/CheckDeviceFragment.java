/*
 * Collects a device serial, a SIM card phone number and a master phone number, each phone with a
 * country code picked from Cache.countriesList, and registers the device through initDevice.
 * Submit hides the keyboard and builds full numbers from code plus digits. It then checks the
 * serial, the SIM number and the master number in that order, stopping at the first failure with a
 * toast. While the request is pending, every input and the button are disabled. A 204 reply opens
 * PhoneVerifyFragment, and any other result or failure re-enables the form. The Timer singleton,
 * if one exists, is cancelled on the back link and in onDestroy.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.component.Timer;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckDeviceFragment extends Fragment {

    /**
     * Static, so each onCreateView overwrites them with the views of the newest instance; the
     * callbacks below read these fields rather than locals.
     */
    public static EditText serial, simcard, master, simcard_country, master_country;
    public static Button submitBtn;

    private AppCompatSpinner simcardSpinner,masterSpinner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_check_device, null);
        // Forces left-to-right layout so digits, country codes and serials keep their order under
        // a right-to-left locale.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        ImageView   imageView = view.findViewById(R.id.appIcon);

        // Looks up a drawable named after Cache.ENNAME in lower case, so "Foo" looks up "foo".
        // getIdentifier returns 0 when none exists, which selects R.drawable.icon.
        int riverdeIconId = getContext().getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", getContext().getPackageName());
        if (riverdeIconId == 0)
            riverdeIconId = R.drawable.icon;
        imageView.setImageDrawable(getContext().getResources().getDrawable(riverdeIconId));



        // getInstance can return null when no timer exists, hence the check before cancel.
        view.findViewById(R.id.back_to_phone_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                if (Timer.getInstance() != null)
                    Timer.getInstance().cancel();
            }
        });
        // Whole string must be exactly 8 or 10 digits: "12345678" passes, while "123456789" (9
        // digits) and "1234567a" fail.
        Pattern pattern = Pattern.compile("^(\\d{8}|\\d{10})$");
        submitBtn = view.findViewById(R.id.req_code_btn);
        serial = view.findViewById(R.id.input_imei);
        simcard = view.findViewById(R.id.input_phone);
        master = view.findViewById(R.id.input_master);

        simcard_country = view.findViewById(R.id.simcard_country_code);
        master_country = view.findViewById(R.id.master_country_code);
        simcard.requestFocus();


        simcardSpinner = view.findViewById(R.id.simcard_country_spinner);
        // Both spinners use the same countries list, so a position means the same country in each.
        ArrayAdapter simcardAdapter = new ArrayAdapter<>(getContext(), R.layout.item_device_config_spinner, R.id.config_name, Cache.countriesList);
        simcardSpinner.setAdapter(simcardAdapter);
        simcardSpinner.setSelection(0);
        simcardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Passes the chosen index with the SIM card's own code and number fields. The
                // master spinner does the same with its fields, so the two pairs never affect each
                // other.
                Utility.fillPhoneNumber(position, simcard_country, simcard);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        masterSpinner = view.findViewById(R.id.master_country_spinner);
        ArrayAdapter masterCountryAdapter = new ArrayAdapter<>(getContext(), R.layout.item_device_config_spinner, R.id.config_name, Cache.countriesList);
        masterSpinner.setAdapter(masterCountryAdapter);
        masterSpinner.setSelection(0);
        masterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utility.fillPhoneNumber(position, master_country, master);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });












        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keyboard is hidden only when some view has focus; otherwise there is no window
                // token to use.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);


                }


                String simCardPhoneString = simcard.getText().toString();
                String masterPhoneString = master.getText().toString();


                // Each number is built from its country-code field plus the typed digits before
                // validation, so a wrong code makes an otherwise valid number fail.
                final String simcardPhone = Utility.normalizePhoneNumber(simcard_country.getText().toString(), simCardPhoneString);
                final String masterPhone = Utility.normalizePhoneNumber(master_country.getText().toString(), masterPhoneString);

                // The first invalid field shows its own toast and ends the click; nothing is
                // disabled and no request is sent.
                if (pattern.matcher(serial.getText().toString()).matches()) {
                    if (Utility.isPhoneNumberValid(simcardPhone)) {
                        if (Utility.isPhoneNumberValid(masterPhone)) {
                            // All five inputs and the button are disabled before the request so it
                            // cannot be sent twice; each non-success path below re-enables all
                            // six.
                            serial.setEnabled(false);
                            simcard.setEnabled(false);
                            master.setEnabled(false);
                            simcard_country.setEnabled(false);
                            master_country.setEnabled(false);
                            submitBtn.setEnabled(false);
                            // The serial is sent as typed (already 8 or 10 digits), the master
                            // number passes through normalizeUserid with Cache.INSTANCE, and the
                            // SIM number is sent as normalized.
                            Cache.api.initDevice(serial.getText().toString(), Utility.normalizeUserid(Cache.INSTANCE,masterPhone), simcardPhone).enqueue(new Callback<Empty>() {
                                @Override
                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                    // Only 204 counts as success; the form stays disabled because
                                    // the screen is replaced.
                                    if (response.code() == 204) {
                                        FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                                        MyToast.makeText(getContext(), Utility.getTrans(R.string.init_success), Toast.LENGTH_LONG).show();
                                    } else {
                                        // Any other status restores the form and hides the
                                        // progress layout so the user can correct and resend.
                                        serial.setEnabled(true);
                                        master.setEnabled(true);
                                        simcard.setEnabled(true);
                                        simcard_country.setEnabled(true);
                                        master_country.setEnabled(true);
                                        submitBtn.setEnabled(true);
                                        Utility.hideProgressLayout(getContext());
                                    }

                                }

                                @Override
                                public void onFailure(Call<Empty> call, Throwable t) {
                                    // A transport failure restores the form the same way as a
                                    // non-204 reply.
                                    serial.setEnabled(true);
                                    master.setEnabled(true);
                                    simcard.setEnabled(true);
                                    simcard_country.setEnabled(true);
                                    master_country.setEnabled(true);
                                    submitBtn.setEnabled(true);
                                    Utility.hideProgressLayout(getContext());
                                }
                            });
                        } else {
                            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_master), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_simcard), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_serial), Toast.LENGTH_SHORT).show();
                }

            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any running timer when the fragment is destroyed, matching the cancel on the
        // back link.
        if (Timer.getInstance() != null)
            Timer.getInstance().cancel();

    }
}
