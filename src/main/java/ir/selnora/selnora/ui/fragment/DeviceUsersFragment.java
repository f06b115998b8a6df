/*
 * Shows the users attached to the default device and lets the signed-in user manage them.
 * onCreateView inflates the screen, asks Cache.api for the user list and builds one row per user.
 * Each row's master and remove buttons are shown or hidden from the row's role, the stored user id
 * and Cache.isMaster(). Each button confirms through MyAlertDialog before calling setMaster or
 * removeUserFromGroup; success either edits the list in place, opens the dashboard, or, when users
 * remove themselves, clears the saved session and opens phone verification. A master also gets an
 * add button that validates a phone number, adds it to the group and appends a row wired the same
 * way.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.net.HttpURLConnection;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.API;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.ServiceGenerator;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.core.model.User;
import ir.selnora.selnora.core.model.Users;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.dialog.AddUserDialog;
import ir.selnora.selnora.ui.dialog.MyAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Rows are plain views added to a LinearLayout from network callbacks, not items of an adapter, so
 * every list change is a direct addView or removeView on scrollLayout.
 */
public class DeviceUsersFragment extends Fragment {
    /**
     * Holds the add-user click handler; it is assigned only when Cache.isMaster() is true while
     * the view is built, otherwise it stays null.
     */
    private View.OnClickListener onClickListener;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment machinery attaches the returned view.
        final View fragmentView = inflater.inflate(R.layout.fragment_device_users, null);

        ((ImageButton) fragmentView.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is handed to the host only when it is a LaunchActivity; under
                // any other host the button does nothing.
                if (getContext() instanceof LaunchActivity)
                    ((LaunchActivity) getContext()).onBackPressed();
            }
        });

        final LinearLayout scrollLayout = fragmentView.findViewById(R.id.scroll_layout);

        // The request is asynchronous, so onCreateView returns an empty list and rows appear when
        // the callback runs. Only HTTP 200 fills the list; any other status leaves it empty, and a
        // transport failure only hides the progress layout.
        Cache.api.getUsers(Cache.getDefaultImei()).enqueue(new Callback<Users>() {
            @Override
            public void onResponse(Call<Users> call, Response<Users> response) {
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK:
                        // Stored id of the signed-in user, with the literal fallback when none is
                        // saved; it is read once and compared with each row's id to find the
                        // user's own row.
                        final String userId = SharedPreferenceHelper.getSharedPreferenceString("user_id", "00001guest");
                        for (final User user : response.body().getUsers()) {
                            final View userLayout = inflater.inflate(R.layout.item_user, null);

                            // A master gets the translated master label appended directly to the
                            // name; everyone else shows the bare name.
                            String master = user.ismaster() ? Utility.getTrans(R.string.master) : "";
                            ((TextView) userLayout.findViewById(R.id.name_txt)).setText(user.getName() + master);
                            ((TextView) userLayout.findViewById(R.id.phone_txt)).setText(Utility.removeInstance(user.getUserid()));

                            // Button visibility by case: the master's row hides master, remove and
                            // separator; the signed-in user's own non-master row hides only
                            // master, leaving remove as the way to leave the group; any other row
                            // shows both buttons when the signed-in user is master and hides all
                            // three otherwise.
                            if (user.ismaster()) {
                                ((ImageView) userLayout.findViewById(R.id.icon)).setImageResource(R.drawable.ic_man_master);

                                userLayout.findViewById(R.id.master).setVisibility(View.GONE);
                                userLayout.findViewById(R.id.remove).setVisibility(View.GONE);
                                userLayout.findViewById(R.id.separator).setVisibility(View.GONE);
                            } else {
                                if (user.getUserid().equals(userId)) {
                                    userLayout.findViewById(R.id.master).setVisibility(View.GONE);
                                } else {
                                    if (!Cache.isMaster()) {
                                        userLayout.findViewById(R.id.master).setVisibility(View.GONE);
                                        userLayout.findViewById(R.id.remove).setVisibility(View.GONE);
                                        userLayout.findViewById(R.id.separator).setVisibility(View.GONE);
                                    }
                                }
                            }

                            // Listeners are attached to every row whatever its visibility; a GONE
                            // button cannot be tapped. Each closure captures its own user, so the
                            // buttons act on that row's id.
                            userLayout.findViewById(R.id.master).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MyAlertDialog myAlertDialog = new MyAlertDialog(getContext());
                                    myAlertDialog.setTitle(Utility.getTrans(R.string.change_master_confirm));

                                    myAlertDialog.setPositiveButton(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Sends the row's user id with false as the third
                                            // argument; the progress layout is hidden only on
                                            // failure.
                                            Cache.api.setMaster(Cache.getDefaultImei(), user.getUserid(), false).enqueue(new Callback<Empty>() {
                                                @Override
                                                public void onFailure(Call<Empty> call, Throwable t) {
                                                    Utility.hideProgressLayout(DeviceUsersFragment.this.getContext());
                                                }

                                                @Override
                                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                    switch (response.code()) {
                                                        // Only 204 counts as success: the local default
                                                        // device is marked as not master and saved before
                                                        // the dashboard fragment is added. Any other status
                                                        // leaves the screen as it is.
                                                        case HttpURLConnection.HTTP_NO_CONTENT:
                                                            Cache.defaultDevice.setIsmaster("false");
                                                            Cache.defaultDevice.save();

                                                            FragmentHelper.getInstance(DeviceUsersFragment.this.getContext()).add(Cache.getDashboardFragment());
                                                            break;
                                                    }
                                                }
                                            });
                                        }
                                    }).setNegativeButton(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    }).show();
                                }
                            });

                            userLayout.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MyAlertDialog myAlertDialog = new MyAlertDialog(getContext());

                                    // The prompt depends on whether the row belongs to the
                                    // signed-in user; confirming removal of oneself leads to the
                                    // sign-out branch below.
                                    if (!userId.equals(user.getUserid()))
                                        myAlertDialog.setTitle(Utility.getTrans(R.string.delete_user_confirm));
                                    else
                                        myAlertDialog.setTitle(Utility.getTrans(R.string.delete_self_confirm));

                                    myAlertDialog.setPositiveButton(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Argument order here is user id then device IMEI, the
                                            // reverse of setMaster.
                                            Cache.api.removeUserFromGroup(user.getUserid(), Cache.getDefaultImei()).enqueue(new Callback<Empty>() {
                                                @Override
                                                public void onFailure(Call<Empty> call, Throwable t) {
                                                    Utility.hideProgressLayout(DeviceUsersFragment.this.getContext());
                                                }

                                                @Override
                                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                    switch (response.code()) {
                                                        case HttpURLConnection.HTTP_NO_CONTENT:
                                                            // Removing another user only detaches this row from
                                                            // scrollLayout. Removing oneself ends the session:
                                                            // the socket is closed, Cache.exit is set, the push
                                                            // token is reset, the saved credentials are dropped
                                                            // and the app moves to phone verification.
                                                            if (!userId.equals(user.getUserid())) {
                                                                ((ViewGroup) userLayout.getParent()).removeView(userLayout);
                                                            } else {
                                                                SocketController.getInstance().closeSocket();
                                                                Cache.exit = true;

                                                                // deleteInstanceId is a blocking call, so the token
                                                                // reset runs on its own thread; an IOException is
                                                                // only printed. The thread runs alongside the steps
                                                                // below, and navigation does not wait for it.
                                                                new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                                                            // The stored and cached tokens are cleared before a
                                                                            // new one is requested, so the cached value does not
                                                                            // keep the deleted token.
                                                                            SharedPreferenceHelper.remove("fcmToken");
                                                                            Cache.fcmToken = "";
                                                                            FirebaseInstanceId.getInstance().getToken();
                                                                        } catch (IOException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }).start();

                                                                // These three keys are removed before Cache.api is
                                                                // rebuilt, so the new service is created after the
                                                                // saved api key, user id and device IMEI are gone.
                                                                SharedPreferenceHelper.remove("api_key");
                                                                SharedPreferenceHelper.remove("user_id");
                                                                SharedPreferenceHelper.remove("default_device_imei");

                                                                Cache.api = ServiceGenerator.getInstance().createService(API.class, DeviceUsersFragment.this.getContext());

                                                                FragmentHelper.getInstance(DeviceUsersFragment.this.getContext()).add(new PhoneVerifyFragment());
                                                            }

                                                            break;
                                                    }
                                                }
                                            });
                                        }
                                    }).setNegativeButton(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    }).show();
                                }
                            });

                            // Rows are appended in the order the server returned the users.
                            scrollLayout.addView(userLayout);
                        }

                        break;
                }

            }

            @Override
            public void onFailure(Call<Users> call, Throwable t) {
                Utility.hideProgressLayout(DeviceUsersFragment.this.getContext());
            }
        });

        Button addUserBtn = fragmentView.findViewById(R.id.add_user_btn);

        // Every user sees the button, but only a master gets the add-user label and a click
        // handler; for others it shows the user-management label and a tap does nothing.
        if (Cache.isMaster()) {
            addUserBtn.setText(Utility.getTrans(R.string.add_user));

            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AddUserDialog dialog = new AddUserDialog();
                    dialog.showDialog(getActivity());

                    // Sets the dialog button's click handler to the submit logic below after the
                    // dialog is shown.
                    dialog.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String number = dialog.getInput_number().getText().toString();
                            // The country code and typed number are combined by
                            // Utility.normalizePhoneNumber; only a result accepted by
                            // isPhoneNumberValid is sent, otherwise a toast reports the invalid
                            // number and the dialog stays open.
                            final String phoneNumber = Utility.normalizePhoneNumber(dialog.getCountry_code().getText().toString(), number);

                            if (Utility.isPhoneNumberValid(phoneNumber)) {
                                // The group member id is built from Cache.INSTANCE and the phone
                                // number; the new row's handlers repeat the same normalizeUserid
                                // call so they target this user.
                                Cache.api.addUserToGroup(Utility.normalizeUserid(Cache.INSTANCE, phoneNumber), Cache.getDefaultImei())
                                        .enqueue(new Callback<Empty>() {
                                            @Override
                                            public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                switch (response.code()) {
                                                    // Adding counts as success on 200, not the 204 the
                                                    // other calls expect; on any other status no row is
                                                    // added and the dialog stays open.
                                                    case HttpURLConnection.HTTP_OK:
                                                        // The new row shows only the phone number; the name
                                                        // field keeps the layout's own text because the add
                                                        // response is Empty.
                                                        final View userLayout = inflater.inflate(R.layout.item_user, null);
                                                        ((TextView) userLayout.findViewById(R.id.phone_txt)).setText(phoneNumber);

                                                        // Cache.isMaster() is read again when the response
                                                        // arrives; if it is false by then, the row gets no
                                                        // action buttons.
                                                        if (!Cache.isMaster()) {
                                                            userLayout.findViewById(R.id.remove).setVisibility(View.GONE);
                                                            userLayout.findViewById(R.id.master).setVisibility(View.GONE);
                                                            userLayout.findViewById(R.id.separator).setVisibility(View.GONE);
                                                        } else {
                                                            userLayout.findViewById(R.id.master).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    MyAlertDialog myAlertDialog = new MyAlertDialog(getContext());

                                                                    myAlertDialog.setTitle(Utility.getTrans(R.string.change_master_confirm));

                                                                    myAlertDialog.setPositiveButton(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            // Same master change as for listed rows, except the
                                                                            // id is rebuilt from the phone number.
                                                                            Cache.api.setMaster(Cache.getDefaultImei(), Utility.normalizeUserid(Cache.INSTANCE, phoneNumber), false).enqueue(new Callback<Empty>() {
                                                                                @Override
                                                                                public void onFailure(Call<Empty> call, Throwable t) {
                                                                                    Utility.hideProgressLayout(DeviceUsersFragment.this.getContext());

                                                                                }

                                                                                @Override
                                                                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                                                    switch (response.code()) {
                                                                                        case HttpURLConnection.HTTP_NO_CONTENT:
                                                                                            Cache.defaultDevice.setIsmaster("false");
                                                                                            Cache.defaultDevice.save();

                                                                                            FragmentHelper.getInstance(DeviceUsersFragment.this.getContext()).add(Cache.getDashboardFragment());
                                                                                            break;
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }).setNegativeButton(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {

                                                                        }
                                                                    }).show();
                                                                }
                                                            });


                                                            userLayout.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    MyAlertDialog myAlertDialog = new MyAlertDialog(getContext());
                                                                    // Always uses the other-user prompt, and on 204 only
                                                                    // detaches the row; this path has no sign-out
                                                                    // branch.
                                                                    myAlertDialog.setTitle(Utility.getTrans(R.string.delete_user_confirm));

                                                                    myAlertDialog.setPositiveButton(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            Cache.api.removeUserFromGroup(Utility.normalizeUserid(Cache.INSTANCE, phoneNumber), Cache.getDefaultImei())
                                                                                    .enqueue(new Callback<Empty>() {
                                                                                        @Override
                                                                                        public void onFailure(Call<Empty> call, Throwable t) {
                                                                                            Utility.hideProgressLayout(DeviceUsersFragment.this.getContext());
                                                                                        }

                                                                                        @Override
                                                                                        public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                                                            switch (response.code()) {
                                                                                                case HttpURLConnection.HTTP_NO_CONTENT:
                                                                                                    ((ViewGroup) userLayout.getParent()).removeView(userLayout);
                                                                                                    break;
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }
                                                                    }).setNegativeButton(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {

                                                                        }
                                                                    }).show();
                                                                }
                                                            });
                                                        }

                                                        scrollLayout.addView(userLayout);

                                                        // The dialog is closed only after the new row has
                                                        // been appended.
                                                        dialog.dismissDialog();
                                                        break;
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Empty> call, Throwable t) {
                                                Utility.hideProgressLayout(DeviceUsersFragment.this.getContext());
                                            }
                                        });

                            } else
                                MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_phonenumber), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };

            addUserBtn.setOnClickListener(onClickListener);
        } else
            addUserBtn.setText(Utility.getTrans(R.string.user_management));

        return fragmentView;
    }
}
