/*
 * Handles the code step of phone login. The entered code and the static phone are sent to
 * getInstances. If more than one instance is returned, the app moves to SelectInstanceFragment
 * with the phone and code. If only one is returned, it calls loginByCode, and on a 200 reply it
 * stores the instance settings, API key and devices, rebuilds Cache.api, connects the web socket
 * on a background thread, and opens the device picker or the dashboard. A shared five-minute Timer
 * starts when the view is created and is cancelled when the user goes back, when login succeeds,
 * or when the fragment is destroyed.
 */
package ir.selnora.selnora.ui.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.orm.SugarRecord;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.API;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.ServiceGenerator;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Device;
import ir.selnora.selnora.core.model.Instance;
import ir.selnora.selnora.core.model.Verify;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.component.Timer;
import ir.selnora.selnora.ui.dialog.ErrorDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is itself the callback for the getInstances request, so the onResponse and
 * onFailure methods below handle its reply.
 */
public class VerificationFragment extends Fragment implements Callback<List<Instance>> {
    private EditText editText0;
    private EditText nextEditText;
    private Timer timer;
    /**
     * The phone is read from this static field when the code is submitted, so it must be assigned
     * before then.
     */
    public static String phone;
    /**
     * Static so that the reply handlers can restore the button's text and enabled state.
     */
    public static Button submitBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewGroup = inflater.inflate(R.layout.fragment_verification, null);
        // The layout is forced left-to-right, so the code field keeps the same direction in
        // right-to-left locales.
        viewGroup.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        ImageView appIcon = viewGroup.findViewById(R.id.appIcon);
        // Looks up a drawable named after the lowercased Cache.ENNAME. getIdentifier returns 0
        // when there is none, and the default icon is used instead.
        int resId = getContext().getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", getContext().getPackageName());
        if (resId == 0)
            resId = R.drawable.icon;
        appIcon.setImageDrawable(getContext().getResources().getDrawable(resId));
        viewGroup.findViewById(R.id.back_to_phone_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back shows the phone screen and stops the countdown so it does not keep
                // running.
                FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                if (Timer.getInstance() != null) {
                    Timer.getInstance().cancel();
                }
            }
        });
        editText0 = viewGroup.findViewById(R.id.verifyCode0);
        // 5 * 60 * 1000 = 300000 ms, ticking every 1000 ms, of type TYPE_VERIFICATION.
        this.timer = Timer.getInstance(5 * 60 * 1000, 1000, getContext(), Timer.TYPE_VERIFICATION);
        timer.start();

        LinearLayout editTextLayout = viewGroup.findViewById(R.id.edt_layout);
        // The code must be exactly five digits: "12345" matches, but "1234" and "123456" do not.
        // Java's \d matches only ASCII 0 to 9, so digits from other scripts are rejected.
        final Pattern pattern = Pattern.compile("^\\d{5}$");
        submitBtn = viewGroup.findViewById(R.id.send_code_btn);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard using the focused view's window token; this is skipped
                // when no view has focus.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                String code = editText0.getText().toString();
                Matcher matcher = pattern.matcher(code);
                if (matcher.matches()) {
                    // Without internet access no request is made: the error dialog is shown and
                    // the button stays enabled.
                    if (Cache.isInternetAccess) {
                        Call<List<Instance>> call = Cache.api.getInstances(phone, code);
                        call.enqueue(VerificationFragment.this);
                        // The button is disabled while the request is pending, which blocks a
                        // second submit. The reply handlers below re-enable it on the paths where
                        // this screen stays.
                        submitBtn.setEnabled(false);
                        submitBtn.setText(Utility.getTrans(R.string.please_wait));
                    } else {
                        ErrorDialog errorDialog = new ErrorDialog();
                        errorDialog.showDialog(getActivity(), R.string.check_internet);
                    }

                } else {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_vercode), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return viewGroup;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Timer.getInstance() != null) {
            Timer.getInstance().cancel();
        }
    }

    @Override
    public void onFailure(Call<List<Instance>> call, Throwable t) {
        // A reply that comes after the user left this screen is dropped.
        if (!isAdded())
            return;
        // After a network failure the error dialog is shown and the button returns to its login
        // label so the user can retry.
        Utility.hideProgressLayout(getContext());
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.showDialog(getActivity(), R.string.check_internet);
        submitBtn.setText(Utility.getTrans(R.string.login));
        submitBtn.setEnabled(true);
    }

    @Override
    public void onResponse(Call<List<Instance>> call, Response<List<Instance>> response) {
        if (!isAdded())
            return;
        // A 400 reply clears the code and focuses the field for a new attempt, and the button is
        // restored.
        if (response.code() == 400) {
            editText0.setText("");
            editText0.requestFocus();
            submitBtn.setText(Utility.getTrans(R.string.login));
            submitBtn.setEnabled(true);

        } else if (response.code() == 200) {
            // The code is read again from the field so it can be passed to the next step or to
            // loginByCode.
            final String code = editText0.getText().toString();
            Cache.instances = response.body();
            // More than one instance means the user must choose one. The phone and code are passed
            // on so that screen can finish the login itself.
            if (Cache.instances.size() > 1) {
                Fragment selectInstanceFragment = new SelectInstanceFragment();
                Bundle args = new Bundle();
                args.putString("phone", phone);
                args.putString("code", code);
                selectInstanceFragment.setArguments(args);
                FragmentHelper.getInstance(getContext()).add(selectInstanceFragment);
            } else {
                final Instance selectedInstance = Cache.instances.get(0);
                String language = SharedPreferenceHelper.getSharedPreferenceString("language", "fa");
                // The stored language defaults to "fa". "prd" is sent as "da"; every other value
                // is sent unchanged.
                language = language.equals("prd") ? "da" : language;
                // The user id is built by normalizeUserid from the instance id and phone. The same
                // value is stored as "user_id" on success, so later calls use the id that logged
                // in.
                Call<Verify> verifyCall = Cache.api.loginByCode(Utility.normalizeUserid(selectedInstance.getInstanceid(),phone), code, Cache.fcmToken,
                        "android", Build.VERSION.SDK_INT, language);
                verifyCall.enqueue(new Callback<Verify>() {
                    @Override
                    public void onResponse(Call<Verify> call, Response<Verify> response) {
                        if (!isAdded())
                            return;
                        if (response.code() == 200) {
                            // On success the chosen instance becomes current, and all of its
                            // connection settings are written to the preferences before the API
                            // client is rebuilt.
                            Cache.setInstance(selectedInstance);
                            SharedPreferenceHelper.setSharedPreferenceString("instance", selectedInstance.getInstanceid());
                            String instanceEnglishName = SharedPreferenceHelper.getSharedPreferenceString("enname", "ontime");
                            SharedPreferenceHelper.setSharedPreferenceString("faname", selectedInstance.getFaname());
                            SharedPreferenceHelper.setSharedPreferenceString("enname", selectedInstance.getEnname());
                            SharedPreferenceHelper.setSharedPreferenceString("sms_number", selectedInstance.getSms_number());
                            SharedPreferenceHelper.setSharedPreferenceString("help_address", selectedInstance.getHelp_address());
                            SharedPreferenceHelper.setSharedPreferenceString("socket_address", selectedInstance.getSocket_address());
                            SharedPreferenceHelper.setSharedPreferenceString("contactus", selectedInstance.getContactus());
                            SharedPreferenceHelper.setSharedPreferenceString("user_id", Utility.normalizeUserid(selectedInstance.getInstanceid(), phone));
                            SharedPreferenceHelper.setSharedPreferenceString("api_key", response.body().getApikey());
                            SharedPreferenceHelper.setSharedPreferenceString("username", response.body().getName());
                            SharedPreferenceHelper.setSharedPreferenceBoolean("needagreement", response.body().getNeedagreement());
                            // Cache.api is rebuilt only after the new instance settings and API
                            // key are stored above.
                            Cache.api = ServiceGenerator.getInstance().createService(API.class, getContext());
                            // Runs the socket connection on a background thread, keeping that
                            // network work off the main thread. The context is taken now: the
                            // screen is replaced below before the thread runs.
                            final Context context = getContext();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SocketController.getInstance().connectWebSocket(context);
                                }
                            }).start();
                            // Login is complete, so the verification countdown is stopped.
                            if (Timer.getInstance() != null) {
                                Timer.getInstance().cancel();
                            }
                            //reload devices
                            Cache.devices = response.body().getDevices();
                            // Clearing the table before saving makes the stored devices match the
                            // reply's list exactly, the same list kept in Cache.devices.
                            SugarRecord.deleteAll(Device.class);
                            for (Device device : response.body().getDevices()) {
                                device.save();
                            }

                            // UserInfoFragment writes default_device_imei. While it is unset the
                            // device picker opens, with skipRefresh true because the device list
                            // was just stored above.
                            if (SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null) == null) {
                                Fragment selectDeviceFragment = new SelectDeviceFragment();
                                Bundle args = new Bundle();
                                args.putBoolean("skipRefresh", true);
                                selectDeviceFragment.setArguments(args);
                                FragmentHelper.getInstance(getContext()).add(selectDeviceFragment);
                            } else {
                                FragmentHelper.getInstance(getContext()).addToStack(Cache.getDashboardFragment());
                            }
                        } else {
                            // Any non-200 login reply returns the user to the phone screen to
                            // start over.
                            Utility.hideProgressLayout(getContext());
                            FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                        }
                    }

                    @Override
                    public void onFailure(Call<Verify> call, Throwable t) {
                        if (!isAdded())
                            return;
                        Utility.hideProgressLayout(getContext());
                        // A login network failure shows a toast and returns to the phone screen,
                        // not to this code screen.
                        MyToast.makeText(getContext(), R.string.check_internet, Toast.LENGTH_LONG).show();

                        FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                    }
                });

            }
        } else {
            // Any other status, such as a server error, restores the button for another try.
            submitBtn.setText(Utility.getTrans(R.string.login));
            // Any other status, such as a server error, restores the button so the user can submit
            // again.
            submitBtn.setEnabled(true);
        }
    }
}
