/*
 * Lists the reminder configs of Cache.devicePosition() as ServiceSwitchItem rows and lets the user
 * add a reminder of a type not yet listed. freePmKeys holds the types without a row: onCreateView
 * refills it from PM_KEYS, addRow removes each listed type, and addPmKey puts one back. Adding
 * calls addPms for the default device first, and only on a 204 is a row added with zero thresholds
 * and its config opened. The fragment is a lazily made static instance, so freePmKeys and layout
 * outlive one view and are reset on each onCreateView.
 */
package ir.selnora.selnora.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.core.model.PmConfig;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.component.ServiceSwitchItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The master's reminder settings: a ServiceSwitchItem row for each reminder of the last position.
 * The add button offers the reminder types that have no row; a deleted reminder's type is offered
 * again (addPmKey).
 */
public class ManageServicesFragment extends Fragment {
    /**
     * This order is the order of choices in the add dialog, and each key also names the string
     * resource used as its label.
     */
    private static final List<String> PM_KEYS = Arrays.asList("oil", "gearoil", "brakeoil", "airfilter", "oilfilter",
            "gasfilter", "timingbelt", "brakepad", "tirechange", "tireswap", "antifreeze", "hull", "thirdparty", "guarantee");

    private static ManageServicesFragment instance;
    private final List<String> freePmKeys = new ArrayList<>();
    private LinearLayout layout;

    /**
     * The object is made on the first call and returned after that, so showing the screen again
     * reuses the same fragment and its fields.
     */
    public static ManageServicesFragment getInstance() {
        if (instance == null)
            instance = new ManageServicesFragment();
        return instance;
    }

    /**
     * A key that is already free is ignored, so no type is offered twice. Keys outside PM_KEYS are
     * accepted as given.
     */
    public void addPmKey(String pmkey) {
        if (!freePmKeys.contains(pmkey))
            freePmKeys.add(pmkey);
    }

    /**
     * The label is looked up by the key's name as a string resource; a key with no such resource
     * yields id 0.
     */
    private void addRow(String pmkey, int timeThreshold, int distanceThreshold) {
        ServiceSwitchItem item = new ServiceSwitchItem(getContext(), timeThreshold, distanceThreshold)
                .withIdentifier(pmkey)
                .withName(getResources().getIdentifier(pmkey, "string", getContext().getPackageName()));
        layout.addView(item);
        // Removing the key keeps the add dialog from offering a type that already has a row;
        // removing a key that is not listed does nothing.
        freePmKeys.remove(pmkey);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_services_manage, null);
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LaunchActivity) getContext()).onBackPressed();
            }
        });
        layout = view.findViewById(R.id.scroll_layout);
        // Reset before the rows are built, so free types from an earlier view do not linger.
        freePmKeys.clear();
        freePmKeys.addAll(PM_KEYS);
        Position position = Cache.devicePosition();
        // With no position or no configs, no rows are built and all 14 types stay on offer.
        if (position != null && position.getPmconfigs() != null)
            for (PmConfig config : position.getPmconfigs())
                addRow(config.getPmkey(), config.getTimethreshold(), config.getOdometerthreshold());

        Button addButton = view.findViewById(R.id.add_service_btn);
        addButton.setText(R.string.add_pm_config);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keys are copied at the tap, so which still indexes the same key even if
                // freePmKeys changes while the dialog is open.
                final String[] keys = freePmKeys.toArray(new String[0]);
                String[] names = new String[keys.length];
                for (int i = 0; i < keys.length; i++)
                    names[i] = getString(getResources().getIdentifier(keys[i], "string", getContext().getPackageName()));
                // the type is added on the server first, as AddServicesFragment does, then its
                // thresholds are asked for
                new AlertDialog.Builder(getContext()).setItems(names, (dialog, which) ->
                        Cache.api.addPms(Cache.getDefaultImei(), keys[which]).enqueue(new Callback<Empty>() {
                            @Override
                            public void onResponse(Call<Empty> call, Response<Empty> response) {
                                if (response.code() == 204) {
                                    // addRow appends, so the new row is the layout's last child;
                                    // getChildAt(count - 1) reaches it to open its settings
                                    // straight away.
                                    addRow(keys[which], 0, 0);
                                    ((ServiceSwitchItem) layout.getChildAt(layout.getChildCount() - 1)).showConfig();
                                } else {
                                    MyToast.makeText(getContext(), Utility.getTrans(R.string.add_pm_failed), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Empty> call, Throwable t) {
                                Utility.hideProgressLayout(getContext());
                            }
                        })).show();
            }
        });
        return view;
    }
}
