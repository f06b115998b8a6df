/*
 * Collects a phone number, combines it with the selected country code and asks the server to send
 * a verification code. onCreateView wires every view: the country spinner fills the code field,
 * and the submit button validates the number, stores it in VerificationFragment.phone and enqueues
 * verifyPhone with this fragment as the Retrofit callback. The click disables submitBtn and shows
 * a wait text, and the callbacks share that button. A 204 reply moves on to VerificationFragment,
 * while a failure or any other status restores the button. A language dialog opens by itself once
 * per process when no language is stored, and again whenever the language button is pressed.
 */
package ir.selnora.selnora.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.LocaleHelper;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.dialog.ErrorDialog;
import ir.selnora.selnora.ui.dialog.LanguageDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneVerifyFragment extends Fragment implements Callback<Empty> {
    private Button submitBtn, languageBtn;
    private EditText input_number, country_code;
    private AppCompatSpinner countrySpinner;

    /**
     * Static, so it outlives this fragment instance for the rest of the process. The automatic
     * language dialog therefore opens only on the first creation of this screen, even if the
     * stored language is still empty on later creations.
     */
    private static boolean firstRun = true;

    public PhoneVerifyFragment() {

    }

    /**
     * One listener serves both the dialog's button and its image. It reads the chosen language,
     * applies it to the activity through LocaleHelper and closes the dialog. The listeners are
     * attached to the dialog's fields only after showDialog has run.
     */
    private void showLanguageDialog() {
        Activity activity = getActivity();
        LanguageDialog languageDialog = new LanguageDialog();
        languageDialog.showDialog(activity);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String language = languageDialog.getLanguage();
                LocaleHelper.setNewLocale(language, activity);
                languageDialog.dismissDialog();
            }
        };
        languageDialog.button.setOnClickListener(onClickListener);
        languageDialog.image.setOnClickListener(onClickListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((LaunchActivity) getActivity()).hideTabLayout();
        // The tab layout is hidden while this screen is built. The root is forced to
        // left-to-right, so the country code and number fields keep their order under
        // right-to-left locales.
        View view = inflater.inflate(R.layout.fragment_verify_phone, null);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);


        ImageView appIcon = ((ImageView) view.findViewById(R.id.appIcon));
        // Looks for a drawable named after Cache.ENNAME in lower case. getIdentifier returns 0
        // when no such drawable exists, and R.drawable.icon is used in that case.
        int launcherIcon = getContext().getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", getContext().getPackageName());
        if (launcherIcon == 0) launcherIcon = R.drawable.icon;
        appIcon.setImageDrawable(getContext().getResources().getDrawable(launcherIcon));

        view.findViewById(R.id.check_device_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.getInstance(getContext()).add(new CheckDeviceFragment());
            }
        });

        // The stored language is read once here and reused further down to label the language
        // button.
        String language = SharedPreferenceHelper.getSharedPreferenceString("language", "");
        if (language.isEmpty() && firstRun) {
            firstRun = false;
            showLanguageDialog();
        }

        input_number = view.findViewById(R.id.input_phone);
        country_code = view.findViewById(R.id.country_code);
        input_number.requestFocus();
        LinearLayout edt_layout = view.findViewById(R.id.edt_layout);

        input_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the number field recolors the layout around it, and nothing in this
                // class changes it back.
                edt_layout.setBackgroundColor(Color.parseColor("#383838"));
            }
        });

        countrySpinner = view.findViewById(R.id.country_spinner);
        // The spinner lists Cache.countriesList, starts at position 0 and passes every selected
        // position, along with both text fields, to Utility.fillPhoneNumber.
        ArrayAdapter countryArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.item_device_config_spinner, R.id.config_name, Cache.countriesList);
        countrySpinner.setAdapter(countryArrayAdapter);
        countrySpinner.setSelection(0);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Utility.fillPhoneNumber(i, country_code, input_number);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        submitBtn = view.findViewById(R.id.req_code_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nm = input_number.getText().toString();

                // The country code field and the typed number are combined by
                // Utility.normalizePhoneNumber. Only a result that passes isPhoneNumberValid is
                // sent; otherwise a toast is shown and nothing is enqueued.
                final String completePhone = Utility.normalizePhoneNumber(country_code.getText().toString(), nm);
                Log.e("completePhone", completePhone);

                if (Utility.isPhoneNumberValid(completePhone)) {
                    if (Cache.isInternetAccess) {
                        // The number goes into a static field of VerificationFragment before the
                        // request, so it is already set when onResponse opens that screen.
                        VerificationFragment.phone = completePhone;
                        Call<Empty> call = Cache.api.verifyPhone(completePhone, "mobile");
                        // The button is disabled right after enqueueing, which blocks a second
                        // request while this one is pending. onFailure and any non-204 reply
                        // enable it again and restore its label.
                        call.enqueue(PhoneVerifyFragment.this);
                        submitBtn.setEnabled(false);
                        submitBtn.setText(Utility.getTrans(R.string.please_wait));
                    } else
                        new ErrorDialog().showDialog(getActivity(), R.string.check_internet);
                } else
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_phonenumber), Toast.LENGTH_SHORT).show();
            }
        });

        languageBtn = view.findViewById(R.id.language_btn);
        // "ar", "en", "prd" and "ps" each get their own label. Any other value, including the
        // empty string when no language is stored, gets the default label.
        switch (language) {
            case "ar":
                languageBtn.setText("\u0627\u0644\u0639\u0631\u0628\u06cc\u0647");
                break;
            case "en":
                languageBtn.setText("English");
                break;
            case "prd":
                languageBtn.setText("\u062f\u0631\u06cc");
                break;
            case "ps":
                languageBtn.setText("\u067e\u0634\u062a\u0648");
                break;
            default:
                languageBtn.setText("\u0641\u0627\u0631\u0633\u06cc");
        }
        languageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });
        return view;
    }

    @Override
    public void onFailure(Call<Empty> call, Throwable t) {
        // A network failure hides the progress layout, shows the internet error dialog and undoes
        // the wait state that the submit click set.
        Utility.hideProgressLayout(getContext());
        new ErrorDialog().showDialog(getActivity(), R.string.check_internet);
        submitBtn.setText(Utility.getTrans(R.string.get_vercode));
        submitBtn.setEnabled(true);
    }

    @Override
    public void onResponse(Call<Empty> call, Response<Empty> response) {
        // Only 204 moves on to code entry. Any other status, such as a rejected number or a
        // server error, restores the button.
        if (response.code() == 204) {
            // On 204 the button is left disabled, still showing the wait text, while
            // VerificationFragment is added on top.
            FragmentHelper.getInstance(getActivity()).add(new VerificationFragment());
        } else {
            submitBtn.setText(Utility.getTrans(R.string.get_vercode));
            submitBtn.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
