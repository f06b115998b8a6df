/*
 * Form screen that sends the name and plate entered for the imei argument through setGuarantee.
 * Both values are trimmed and must be non-empty before any call is made. On a 204 answer it shows
 * a success toast and makes a new SelectDeviceFragment the root through FragmentHelper.add, which
 * drops the back stack, so Back does not return to the form. Any other answer code shows nothing,
 * and a network failure only hides the progress layout.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The guarantee form of the device in the imei argument: the owner's name and the plate. Once the
 * server has it, the device list is loaded again and the device no longer asks for it.
 */
public class GuaranteeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guarantee, null);
        final EditText name = view.findViewById(R.id.name_edt);
        final EditText plate = view.findViewById(R.id.plate_edit);
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LaunchActivity) getContext()).onBackPressed();
            }
        });
        view.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty; for example, a plate of three spaces is
                // refused with the invalid_info toast and nothing is sent.
                if (name.getText().toString().trim().isEmpty() || plate.getText().toString().trim().isEmpty()) {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_info), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The same trimmed values that passed the check above are the ones sent.
                Cache.api.setGuarantee(getArguments().getString("imei"), name.getText().toString().trim(), plate.getText().toString().trim()).enqueue(new Callback<Empty>() {
                    @Override
                    public void onResponse(Call<Empty> call, Response<Empty> response) {
                        if (response.code() == 204) {
                            MyToast.makeText(getContext(), Utility.getTrans(R.string.save_info_success), Toast.LENGTH_SHORT).show();
                            FragmentHelper.getInstance(getContext()).add(new SelectDeviceFragment());
                        }
                    }

                    @Override
                    public void onFailure(Call<Empty> call, Throwable t) {
                        // The fields keep what was typed, so saving can be tapped again.
                        Utility.hideProgressLayout(getContext());
                    }
                });
            }
        });
        return view;
    }
}
