/*
 * Lists instances by their faname. A tap logs the user in to that instance with the phone number
 * and verification code given to the constructor. A successful login does the following: it stores
 * the instance fields and the returned api key, username and agreement flag in shared preferences;
 * it rebuilds Cache.api and connects the WebSocket on a new thread; it cancels the loop timer and
 * replaces the locally saved devices. It then opens device selection when no default device IMEI
 * is stored, and the dashboard otherwise. A network failure or any status other than 200 returns
 * to phone verification.
 */
package ir.selnora.selnora.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;
import ir.selnora.selnora.ui.fragment.SelectDeviceFragment;

import java.net.HttpURLConnection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InstanceAdapter extends RecyclerView.Adapter<InstanceAdapter.InstanceViewHolder> {
    private List<Instance> instances;
    private Context context;
    /**
     * phone and code stay fixed for the adapter's life and are reused by every tap. phone is
     * combined with the tapped instance id through normalizeUserid to form the user id.
     */
    private String phone;
    private String code;

    public InstanceAdapter(List<Instance> instances, Context context, String phone, String code) {
        this.instances = instances;
        this.context = context;
        this.phone = phone;
        this.code = code;
    }

    @Override
    public int getItemCount() {
        return instances.size();
    }

    @Override
    public void onBindViewHolder(InstanceViewHolder instanceViewHolder, final int position) {
        instanceViewHolder.instanceNameTextView.setText(instances.get(position).getFaname());
        instanceViewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // d is final so the callback can store it once the response arrives.
                final Instance d = instances.get(position);
                String lang = Cache.getLanguage();
                // The language value "prd" is sent as "da"; every other value passes through
                // unchanged.
                if (lang.equals("prd")) lang = "da";
                // The normalized user id sent here is the same value stored as user_id on success.
                Cache.api.loginByCode(
                        Utility.normalizeUserid(d.getInstanceid(), phone),
                        code,
                        Cache.fcmToken,
                        "android",
                        Build.VERSION.SDK_INT,
                        lang
                ).enqueue(new Callback<Verify>() {
                    @Override
                    public void onFailure(Call<Verify> call, Throwable t) {
                        // Hide progress bar
                        Utility.hideProgressLayout(context);

                        // onFailure means no HTTP response arrived at all. The progress overlay is
                        // hidden before the toast and the return to phone verification.
                        MyToast.makeText(context, R.string.check_internet, Toast.LENGTH_LONG).show();
                        // Show phone verify form
                        FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
                    }

                    @Override
                    public void onResponse(Call<Verify> call, Response<Verify> response) {
                        // Any status but HTTP 200, such as a rejected or expired code, hides the
                        // progress and returns to phone entry.
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            // Cache holds the instance in memory, while the preferences below keep
                            // its fields under fixed keys.
                            Cache.setInstance(d);
                            SharedPreferenceHelper.setSharedPreferenceString("instance", d.getInstanceid());
                            SharedPreferenceHelper.getSharedPreferenceString("enname", "ontime");
                            SharedPreferenceHelper.setSharedPreferenceString("faname", d.getFaname());
                            SharedPreferenceHelper.setSharedPreferenceString("enname", d.getEnname());
                            SharedPreferenceHelper.setSharedPreferenceString("sms_number", d.getSms_number());
                            SharedPreferenceHelper.setSharedPreferenceString("help_address", d.getHelp_address());
                            // socket_address is written here, before the socket thread below is
                            // started.
                            SharedPreferenceHelper.setSharedPreferenceString("socket_address", d.getSocket_address());
                            SharedPreferenceHelper.setSharedPreferenceString("contactus", d.getContactus());
                            // Permanently store user phone
                            SharedPreferenceHelper.setSharedPreferenceString("user_id", Utility.normalizeUserid(d.getInstanceid(), phone));
                            // Store user api key
                            SharedPreferenceHelper.setSharedPreferenceString("api_key", response.body().getApikey());
                            // Store username
                            SharedPreferenceHelper.setSharedPreferenceString("username", response.body().getName());
                            // Store whether an agreement is needed
                            SharedPreferenceHelper.setSharedPreferenceBoolean("needagreement", response.body().getNeedagreement());

                            // Recreate api manager
                            Cache.api = ServiceGenerator.getInstance().createService(API.class, context);
                            // Run Socket in thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The connection is opened off the calling thread, which for
                                    // Retrofit callbacks on Android is the main thread, so a slow
                                    // connect does not block the UI.
                                    SocketController.getInstance().connectWebSocket(context);
                                }
                            }).start();

                            // Cancel loop timer
                            if (Timer.getInstance() != null)
                                Timer.getInstance().cancel();

                            // Store devices
                            Cache.devices = response.body().getDevices();
                            // Each device is also saved locally in place of the stored ones, while
                            // the same list stays in Cache.devices.
                            SugarRecord.deleteAll(Device.class);
                            // Saving runs after deleteAll, so the local table ends up holding only
                            // the devices from this response, and an empty list leaves it empty.
                            for (Device device : response.body().getDevices())
                                device.save();

                            // A missing default IMEI means no device has been chosen yet;
                            // DeviceAdapter writes it when a ready device is tapped. The selection
                            // screen gets skipRefresh because the device list was just loaded.
                            if (SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null) == null) {
                                Fragment fragment = new SelectDeviceFragment();
                                Bundle bundle = new Bundle();
                                // Not refresh list of devices
                                bundle.putBoolean("skipRefresh", true);
                                fragment.setArguments(bundle);
                                FragmentHelper.getInstance(context).add(fragment);
                            } else {
                                // Show dashboard
                                FragmentHelper.getInstance(context).addToStack(Cache.getDashboardFragment());
                            }
                        } else {
                            Utility.hideProgressLayout(context);
                            FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
                        }
                    }
                });
            }
        });
    }

    @Override
    public InstanceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater li = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.item_instance_spinner,
                null);
        return new InstanceViewHolder(v);
    }

    /**
     * Holds one instance row: the name text and the clickable container.
     */
    public class InstanceViewHolder extends RecyclerView.ViewHolder {
        public TextView instanceNameTextView;
        public LinearLayout mainLayout;

        public InstanceViewHolder(View itemView) {
            super(itemView);

            instanceNameTextView = itemView.findViewById(R.id.instance_name);
            mainLayout = itemView.findViewById(R.id.instance_item);
        }
    }
}
