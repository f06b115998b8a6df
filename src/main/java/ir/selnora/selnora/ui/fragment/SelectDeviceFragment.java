/*
 * Lists the user's devices from Cache.devices in a RecyclerView through DeviceAdapter. Unless the
 * "skipRefresh" argument is true or there is no internet access, the list is first refreshed from
 * the server. On a 200 reply the fragment stores the user name and agreement flag in preferences
 * and replaces both Cache.devices and the stored Device records with the server list. The default
 * device is also swapped for its fresh record while keeping its earlier position. The tab layout
 * is hidden from attach until detach.
 */
package ir.selnora.selnora.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Device;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.core.model.Verify;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.adapter.DeviceAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectDeviceFragment extends Fragment {

    /**
     * Builds a new adapter over whatever Cache.devices holds at call time, so on the refresh path
     * it runs only after the server list has replaced it.
     */
    private void showDevices(View view) {
        RecyclerView my_recycler_view = view.findViewById(R.id.device_list);
        my_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        my_recycler_view.setAdapter(new DeviceAdapter(Cache.devices, getContext()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((LaunchActivity) getActivity()).hideTabLayout();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_device, null);
        view.findViewById(R.id.select_layout).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ImageButton back_btn = view.findViewById(R.id.back_btn);
        back_btn.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof LaunchActivity)
                    ((LaunchActivity) getContext()).onBackPressed();
            }
        });

        // A missing arguments bundle or a missing key both count as false, so the server refresh
        // is the default.
        boolean skipRefresh = false;
        if (getArguments() != null && getArguments().getBoolean("skipRefresh", false))
            skipRefresh = true;
        Log.v("skipRefresh", String.valueOf(skipRefresh));

        if (Cache.isInternetAccess && !skipRefresh) {
            // The request is keyed by the stored "user_id", with null passed when none is stored.
            Cache.api.getDevices(SharedPreferenceHelper.getSharedPreferenceString("user_id", null)).enqueue(new Callback<Verify>() {
                @Override
                public void onResponse(Call<Verify> call, Response<Verify> response) {
                    // Only a 200 reply shows the list. Any other status, or a failure (which only
                    // hides the progress layout), leaves the RecyclerView without an adapter.
                    if (response.code() == 200) {
                        SharedPreferenceHelper.setSharedPreferenceString("username", response.body().getName());
                        SharedPreferenceHelper.setSharedPreferenceBoolean("needagreement", response.body().getNeedagreement());

                        // The server list replaces Cache.devices and the stored devices, and each
                        // device is saved one by one.
                        Cache.devices = response.body().getDevices();
                        // All stored Device records are deleted before the new ones are saved one
                        // by one, so the store ends up holding only the server's list.
                        SugarRecord.deleteAll(Device.class);
                        for (Device d : response.body().getDevices()) {
                            d.save();
                            // The fresh record whose IMEI matches Cache.getDefaultImei() becomes
                            // Cache.defaultDevice, but it is given the old default device's
                            // position. The last known position therefore survives the refresh.
                            if (d.getImei().equals(Cache.getDefaultImei())) {
                                Position defPos = Cache.defaultDevice.getPosition();
                                Cache.defaultDevice = d;
                                d.setPosition(defPos);
                            }
                        }

                        showDevices(view);
                    }
                }

                @Override
                public void onFailure(Call<Verify> call, Throwable t) {
                    Utility.hideProgressLayout(getContext());
                }
            });
        } else
            showDevices(view);
        return view;
    }

    @Override
    public void onDetach() {
        // Shows the tab layout again that onAttach hid.
        super.onDetach();
        ((LaunchActivity) getActivity()).showTabLayout();
    }
}
