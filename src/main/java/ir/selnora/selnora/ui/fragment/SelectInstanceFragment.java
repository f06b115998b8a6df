/*
 * Lists Cache.instances in a RecyclerView through InstanceAdapter, handing the adapter the phone
 * and code taken from the fragment's arguments. The tab layout is hidden on attach, and the back
 * button forwards to LaunchActivity.onBackPressed.
 */
package ir.selnora.selnora.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.adapter.InstanceAdapter;

public class SelectInstanceFragment extends Fragment {
    /**
     * Both fields stay null when there is no arguments bundle. When the bundle is present, either
     * one becomes "" if its key is missing.
     */
    private String code, phone;

    private void showInstances(View view) {
        RecyclerView my_recycler_view = view.findViewById(R.id.instance_list);
        my_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        // InstanceAdapter receives the phone before the code, the reverse of how the fields are
        // declared.
        my_recycler_view.setAdapter(new InstanceAdapter(Cache.instances, getContext(), phone, code));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((LaunchActivity) getActivity()).hideTabLayout();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_instance, null);

        // Arguments are read before showInstances runs, because the adapter takes phone and code
        // at the moment it is built.
        if (getArguments() != null) {
            if (getArguments().containsKey("phone"))
                phone = getArguments().getString("phone");
            else
                phone = "";

            if (getArguments().containsKey("code"))
                code = getArguments().getString("code");
            else
                code = "";
        }

        ImageButton back_btn = view.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof LaunchActivity)
                    ((LaunchActivity) getContext()).onBackPressed();
            }
        });
        showInstances(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
