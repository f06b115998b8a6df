/*
 * Lists the maintenance reminder types set on the cached device position as rows; tapping a row
 * pushes a ShowServicesFragment for that type onto the app's fragment stack. The screen only shows
 * data: its add button is hidden, and the rows are built once, when the view is created, from
 * Cache.devicePosition().
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.model.PmConfig;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;

/**
 * The reminder types of the last position; a row opens that type's service history
 * (ShowServicesFragment).
 */
public class ViewServicesFragment extends Fragment {

    public static Fragment getInstance() {
        return new ViewServicesFragment();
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
        // The shared layout has an add button, which this viewing screen hides.
        view.findViewById(R.id.add_service_btn).setVisibility(View.GONE);
        LinearLayout layout = view.findViewById(R.id.scroll_layout);
        // If there is no cached position, or the position has no reminder configs, the list stays
        // empty and only the back button does anything.
        Position position = Cache.devicePosition();
        if (position != null && position.getPmconfigs() != null)
            for (PmConfig config : position.getPmconfigs()) {
                // Final so the click listener below can capture it; the key also names the row's
                // drawable and string resources.
                final String pmkey = config.getPmkey();
                // Inflated against the list so it gets layout params, but not attached, because
                // addView attaches it at the end of each pass; icon and label are then looked up
                // by resource name, and a key with no matching resource gives identifier 0.
                View row = inflater.inflate(R.layout.pm_layout_item, layout, false);
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(getResources().getIdentifier(pmkey, "drawable", getContext().getPackageName()));
                ((TextView) row.findViewById(R.id.service_label)).setText(getResources().getIdentifier(pmkey, "string", getContext().getPackageName()));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new ShowServicesFragment();
                        Bundle args = new Bundle();
                        // The new fragment receives the reminder type as its "serviceType"
                        // argument.
                        args.putString("serviceType", pmkey);
                        fragment.setArguments(args);
                        FragmentHelper.getInstance(getContext()).addToStack(fragment);
                    }
                });
                layout.addView(row);
            }
        return view;
    }
}
