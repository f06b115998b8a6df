/*
 * Collects the user's first name, last name and gender, builds a display name and sends it with
 * updateUser under the stored user id. On a 204 reply it stores the "imei" argument as the default
 * device and the name as the username, then clears the back stack, shows the tab layout and adds
 * the dashboard. If the "needagreement" argument is true, it then shows an agreement dialog whose
 * agree button opens an SMS intent. The caller must supply both the "imei" and "needagreement"
 * arguments.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SMSProtocol;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.dialog.MyAlertDialog;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoFragment extends Fragment {

    private AppCompatSpinner genderSpinner;
    /**
     * The list order matters: position 0 gets the mr prefix and position 1 gets the ms prefix in
     * the submit handler. The strings are translated once, when the fragment is constructed.
     */
    private List<String> gendersList = Arrays.asList(Utility.getTrans(R.string.male), Utility.getTrans(R.string.female));

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View userInfoView = inflater.inflate(R.layout.fragment_userinfo, null);
        genderSpinner = userInfoView.findViewById(R.id.gender_spinner);
        // Each gender is shown in the config_name text view of the item_device_config_spinner row
        // layout.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_device_config_spinner, R.id.config_name, gendersList);
        genderSpinner.setAdapter(arrayAdapter);
        Button submitBtn = userInfoView.findViewById(R.id.submit_userinfo_btn);

        ImageButton backButton = userInfoView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back works only under LaunchActivity; under any other host the click is ignored.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments are read on each click, so "imei" must already be present when the
                // fragment is created.
                final String imei = getArguments().getString("imei");
                final String nameStr = ((EditText) userInfoView.findViewById(R.id.name_edt)).getText().toString();
                // Only a zero-length name is rejected, because the text is not trimmed. The last
                // name below follows the same rule.
                if (nameStr.isEmpty()) {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.enter_name), Toast.LENGTH_LONG).show();
                    return;
                }
                String lastNameStr = ((EditText) userInfoView.findViewById(R.id.lastname_edt)).getText().toString();
                if (lastNameStr.isEmpty()) {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.enter_last_name), Toast.LENGTH_LONG).show();
                    return;
                }
                int selectedGenderPos = genderSpinner.getSelectedItemPosition();
                // A negative position means no gender is selected, so the request is not sent.
                if (selectedGenderPos < 0) {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.select_gender), Toast.LENGTH_LONG).show();
                    return;
                }
                // The prefix is joined to the first name without a separator. For first name A,
                // last name B and position 0, the full name is the mr string followed by "A B".
                String gender = "";
                switch (selectedGenderPos) {
                    case 0://male
                        gender += Utility.getTrans(R.string.mr);
                        break;
                    case 1:
                        gender += Utility.getTrans(R.string.ms);
                        break;
                }
                String fullName = gender + nameStr + " " + lastNameStr;
                try {
                    // If no user id is stored, "00001guest" is used.
                    String userId = SharedPreferenceHelper.getSharedPreferenceString("user_id", "00001guest");
                    // Only the full name is sent; the third argument is passed as null.
                    Call<Empty> call = Cache.api.updateUser(userId, fullName, null);
                    call.enqueue(new Callback<Empty>() {
                        @Override
                        public void onResponse(Call<Empty> call, Response<Empty> response) {
                            // Only 204 counts as success, which matches the Empty reply body; any
                            // other status does nothing.
                            if (response.code() == 204) {
                                MyToast.makeText(getContext(), Utility.getTrans(R.string.save_info_success), Toast.LENGTH_LONG).show();
                                // VerificationFragment checks this key after login to choose
                                // between the device picker and the dashboard.
                                SharedPreferenceHelper.setSharedPreferenceString("default_device_imei", imei);
                                SharedPreferenceHelper.setSharedPreferenceString("username", fullName);
                                // Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack
                                // entry. This runs before the dashboard is added, so the dashboard
                                // becomes the base screen.
                                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                ((LaunchActivity) getActivity()).showTabLayout();
                                FragmentHelper.getInstance(getContext()).add(Cache.getDashboardFragment());
                                // This flag comes from the fragment arguments, not from the server
                                // reply.
                                if (getArguments().getBoolean("needagreement")) {
                                    final MyAlertDialog dialog = new MyAlertDialog(getContext());
                                    // The title is also passed to showSMSIntent when the user
                                    // agrees.
                                    final String title = Utility.getTransWithParams(R.string.poweroff_obligation, Cache.FANAME);
                                    dialog.setTitle(title);
                                    String message = Utility.getTransWithParams(R.string.obligation_info, Utility.getDomainName());
                                    dialog.setMessage(message);
                                    dialog.setPositiveButton(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // Any exception from opening the SMS screen is only
                                                // printed; the dialog is unaffected.
                                                SMSProtocol.showSMSIntent(v.getContext(), title);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, Utility.getTrans(R.string.i_agree)).setNegativeButton(new View.OnClickListener() {
                                        // The disagree button has an empty handler, so it does
                                        // nothing extra here.
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    }, Utility.getTrans(R.string.i_disagree));
                                    dialog.show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Empty> call, Throwable t) {
                            // A network failure only hides the progress layout; no message is
                            // shown and the user can submit again.
                            Utility.hideProgressLayout(getContext());
                        }
                    });
                } catch (Exception ignore) {
                }
            }
        });
        return userInfoView;
    }
}
