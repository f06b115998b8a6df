/*
 * A menu screen whose entries push service screens onto the FragmentHelper stack: add services,
 * view services, and manage services for master users only. The manage and view entries push the
 * instance returned by getInstance, while the add entry creates a new AddServicesFragment on each
 * click.
 */
package ir.selnora.selnora.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.ui.FragmentHelper;

public class ServicesFragment extends Fragment {


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_service, null);


        // When Cache.isMaster() is false, the manage entry is set to GONE and takes no space. It
        // also never gets a click listener in that case.
        if (Cache.isMaster()) {
            view.findViewById(R.id.manageServicesLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.manageServicesFragment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentHelper.getInstance(getContext()).addToStack(ManageServicesFragment.getInstance());
                }
            });
        }else
            view.findViewById(R.id.manageServicesLayout).setVisibility(View.GONE);

        view.findViewById(R.id.addServicesFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.getInstance(getContext()).addToStack(new AddServicesFragment());
            }
        });

        view.findViewById(R.id.viewServicesFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentHelper.getInstance(getContext()).addToStack(ViewServicesFragment.getInstance());
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
