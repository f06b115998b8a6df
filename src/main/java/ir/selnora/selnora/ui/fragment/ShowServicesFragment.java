/*
 * Fetches Pm records for the default device's IMEI and the service type from the arguments, and
 * shows each one as an inflated row in a scrolling layout. The request is enqueued in
 * onCreateView, and showPms runs on a 200 reply, rebuilding the layout from scratch. The add
 * button is labelled with the string resource whose name equals the service type.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Pm;
import ir.selnora.selnora.ui.LaunchActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShowServicesFragment extends Fragment {
    /**
     * Set in onCreateView and filled later by showPms when the response arrives.
     */
    private LinearLayout layout;
    private String serviceType;
    public ShowServicesFragment() {

    }


    /**
     * Every existing row is removed first, so repeated calls replace the rows rather than stacking
     * them. A null list leaves the layout empty. Any exception while building rows is swallowed,
     * which leaves the rows added up to that point.
     */
    private void showPms(List<Pm> pms) {
        try {
            layout.removeAllViews();
            if (pms != null)
                for (Pm p : pms) {
                    View v = getLayoutInflater(null).inflate(R.layout.pm_layout_item, null);

                    // The row icon is the drawable whose name equals the record's Pm key.
                    int launcherIcon = getResources().getIdentifier(p.getPmkey(), "drawable", getContext().getPackageName());

                    ((ImageView)v.findViewById(R.id.icon)).setImageResource(launcherIcon);

                    TextView service_lbl = v.findViewById(R.id.service_label);
                    // The view with id service_label shows the record's short date-time, and the
                    // view with id time_label shows the user id after Utility.removeInstance.
                    service_lbl.setText(Utility.formatDateTime(Utility.SHORT_DATETIME, p.getTime()));

                    TextView instance_lbl = v.findViewById(R.id.time_label);
                    instance_lbl.setText(Utility.removeInstance(p.getUserid()));

                    layout.addView(v);

                }
        } catch (Exception e) {

        }
    }

    /**
     * Declares a void return type, so Java treats it as an ordinary method and not as a
     * constructor. It only sets serviceType, and onCreateView overwrites that field from the
     * arguments.
     */
    public void ShowServicesFragment(String serviceType){
        this.serviceType = serviceType;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_services_manage, null);
        ImageButton back_btn = view.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof LaunchActivity)
                    ((LaunchActivity) getContext()).onBackPressed();
            }
        });

        // This line requires an arguments bundle to be set. A missing key gives "", which is then
        // sent in the request and used to look up the button label.
        serviceType = getArguments().getString("serviceType","");

        layout = view.findViewById(R.id.scroll_layout);

        Call<List<Pm>> picPm = Cache.api.getPm(Cache.getDefaultImei(),serviceType,0L);
        picPm.enqueue(new Callback<List<Pm>>() {
            @Override
            public void onResponse(Call<List<Pm>> call, Response<List<Pm>> response) {
                if(response.code() == 200)
                    showPms(response.body());
            }

            @Override
            public void onFailure(Call<List<Pm>> call, Throwable t) {
                Utility.hideProgressLayout(getContext());
            }
        });

        ((Button)view.findViewById(R.id.add_service_btn)).setText(getString(getResources().getIdentifier(serviceType,"string", getContext().getPackageName())));

        return view;
    }
}
