/*
 * Shows the users returned by getUsers for the default device and lets a non-master user be made
 * master. The users request is enqueued while the view is built, so onCreateView returns first and
 * rows are added when the response arrives. Each non-master row gets a master control that opens a
 * confirmation dialog. Confirming calls setMaster, and a 204 reply closes the socket, sets
 * Cache.exit, deletes the Firebase instance id, removes stored keys, rebuilds Cache.api and opens
 * PhoneVerifyFragment.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;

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
import ir.selnora.selnora.ui.dialog.MyAlertDialog;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignmentFragment extends Fragment {






    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with a null parent, so no container layout params are applied here; the
        // fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_assignment, null);

        ImageButton backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is forwarded to the activity only when the host is a LaunchActivity; under
                // any other host the tap does nothing.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });


        // Final so the asynchronous callback can still add rows after onCreateView has returned.
        final LinearLayout layout = view.findViewById(R.id.scroll_layout);
        Cache.api.getUsers(Cache.getDefaultImei()).enqueue(new Callback<Users>() {
            @Override
            public void onResponse(Call<Users> call, Response<Users> response) {
                // Rows are added only for HTTP 200; any other code leaves the list empty and shows
                // no message.
                if (response.code() == 200) {
                    for (final User user : response.body().getUsers()) {
                        // Shadows the outer view; each user gets a freshly inflated row.
                        View view = inflater.inflate(R.layout.item_user_assgnment, null);

                        // The translated master label is appended straight to the name, so a
                        // master named "A" shows "A" followed by that label, and others show the
                        // bare name.
                        String master = user.ismaster() ? Utility.getTrans(R.string.master) : "";
                        ((TextView) view.findViewById(R.id.name_txt)).setText(user.getName() + master);
                        ((TextView) view.findViewById(R.id.phone_txt)).setText(Utility.removeInstance(user.getUserid()));


                        // Master rows get their own icon and lose the master control and
                        // separator, so only non-master rows can start a promotion.
                        if (user.ismaster()) {
                            ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_man_master);
                            view.findViewById(R.id.master).setVisibility(View.GONE);
                            view.findViewById(R.id.separator).setVisibility(View.GONE);
                        } else {

                            // The listener captures the row's final user, so each control promotes
                            // the user of its own row.
                            view.findViewById(R.id.master).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    MyAlertDialog   dialog=new MyAlertDialog(getContext());
                                    dialog.setTitle(Utility.getTrans(R.string.confirm));
                                    dialog.setPositiveButton(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Cache.api.setMaster(Cache.getDefaultImei(), user.getUserid(), true).enqueue(new Callback<Empty>() {
                                                @Override
                                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                    // Only 204 runs the teardown below; any other status
                                                    // leaves the session as it is and shows nothing.
                                                    if (response.code() == 204) {

                                                        MyToast.makeText(getContext(), Utility.getTrans(R.string.hand_in_success), Toast.LENGTH_SHORT).show();
                                                        // The socket is closed and Cache.exit set before the
                                                        // stored keys are cleared.
                                                        SocketController.getInstance().closeSocket();
                                                        Cache.exit = true;
                                                        // deleteInstanceId is a blocking call, so it runs on
                                                        // its own thread; an IOException is only printed.
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }).start();

                                                        // Removes the api key, user id, FCM token and
                                                        // default device entry before a new API client is
                                                        // created.
                                                        SharedPreferenceHelper.remove("api_key");
                                                        SharedPreferenceHelper.remove("user_id");
                                                        SharedPreferenceHelper.remove("fcmToken");
                                                        SharedPreferenceHelper.remove("default_device_imei");
                                                        Cache.api = ServiceGenerator.getInstance().createService(API.class, getContext());
                                                        // After the teardown, the phone verification screen
                                                        // is shown.
                                                        FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());


                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<Empty> call, Throwable t) {
                                                    // On a network failure, the progress layout is
                                                    // hidden and the user is not promoted.
                                                    Utility.hideProgressLayout(getContext());
                                                }
                                            });

                                        }
                                    }).setNegativeButton(new View.OnClickListener() {
                                        // The negative listener is empty; the tap has no action of
                                        // its own here.
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    }).show();
                                }
                            });
                        }

                        // A row is added only after its icon, visibility and listeners are set, in
                        // the order the server returned the users.
                        layout.addView(view);
                    }
                }
            }

            @Override
            public void onFailure(Call<Users> call, Throwable t) {
                // If the users request fails, the progress layout is hidden and the list stays
                // empty.
                Utility.hideProgressLayout(getContext());

            }
        });


        // Returned before the users request completes.
        return view;





    }



}
