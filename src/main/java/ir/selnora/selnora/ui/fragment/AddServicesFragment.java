/*
 * Presents a checklist of fourteen service items and, on save, sends the keys of the checked ones
 * to the server through Cache.api.addPms for the default IMEI. Save gathers the keys and shows a
 * toast if none is checked. Otherwise it asks for confirmation in a MyAlertDialog, whose positive
 * button fires the asynchronous request. A 204 reply shows a success toast and steps back through
 * LaunchActivity, other replies show a failure toast, and a network failure only hides the
 * progress layout.
 */
package ir.selnora.selnora.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.dialog.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no state beyond its checkbox views, and the selection lives only in the checkboxes until
 * save reads them.
 */
public class AddServicesFragment extends Fragment {
    /**
     * One checkbox per service key, each bound in onCreateView and read only when save is pressed.
     */
    private AppCompatCheckBox oilCheckBox, gearoilCheckBox, brakeoilCheckBox, airfilterCheckBox, oilfilterCheckBox, gasfilterCheckBox
            , timingbeltCheckBox, brakepadCheckBox, tirechangeCheckBox, tireswapCheckBox, antifreezeCheckBox
            , hullCheckBox, thirdpartyCheckBox, guaranteeCheckBox;


    /**
     * Only delegates to the superclass, as do onDetach, onPause and onStart at the end.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout_ attributes on the layout's root are not applied,
        // and the fragment attaches the returned view itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_pms_add, null);
        // Each checkbox's direct parent is cast to LinearLayout, so the layout must keep that
        // nesting or the cast throws ClassCastException. A tap anywhere on that row flips the box,
        // and the same pattern repeats for every item below.
        oilCheckBox = root.findViewById(R.id.oilCheckBox);
        ((LinearLayout) oilCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oilCheckBox.setChecked(!oilCheckBox.isChecked());
            }
        });
        gearoilCheckBox = root.findViewById(R.id.gearoilCheckBox);
        ((LinearLayout) gearoilCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gearoilCheckBox.setChecked(!gearoilCheckBox.isChecked());
            }
        });
        brakeoilCheckBox = root.findViewById(R.id.brakeoilCheckBox);
        ((LinearLayout) brakeoilCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brakeoilCheckBox.setChecked(!brakeoilCheckBox.isChecked());
            }
        });
        airfilterCheckBox = root.findViewById(R.id.airfilterCheckBox);
        ((LinearLayout) airfilterCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                airfilterCheckBox.setChecked(!airfilterCheckBox.isChecked());
            }
        });
        oilfilterCheckBox = root.findViewById(R.id.oilfilterCheckBox);
        ((LinearLayout) oilfilterCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oilfilterCheckBox.setChecked(!oilfilterCheckBox.isChecked());
            }
        });
        gasfilterCheckBox = root.findViewById(R.id.gasfilterCheckBox);
        ((LinearLayout) gasfilterCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gasfilterCheckBox.setChecked(!gasfilterCheckBox.isChecked());
            }
        });
        timingbeltCheckBox = root.findViewById(R.id.timingbeltCheckBox);
        ((LinearLayout) timingbeltCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timingbeltCheckBox.setChecked(!timingbeltCheckBox.isChecked());
            }
        });

        brakepadCheckBox = root.findViewById(R.id.brakepadCheckBox);
        ((LinearLayout) brakepadCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brakepadCheckBox.setChecked(!brakepadCheckBox.isChecked());
            }
        });

        tirechangeCheckBox = root.findViewById(R.id.tirechangeCheckBox);
        ((LinearLayout) tirechangeCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tirechangeCheckBox.setChecked(!tirechangeCheckBox.isChecked());
            }
        });

        tireswapCheckBox = root.findViewById(R.id.tireswapCheckBox);
        ((LinearLayout) tireswapCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tireswapCheckBox.setChecked(!tireswapCheckBox.isChecked());
            }
        });

        antifreezeCheckBox = root.findViewById(R.id.antifreezeCheckBox);
        ((LinearLayout) antifreezeCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                antifreezeCheckBox.setChecked(!antifreezeCheckBox.isChecked());
            }
        });

        hullCheckBox = root.findViewById(R.id.hullCheckBox);
        ((LinearLayout) hullCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hullCheckBox.setChecked(!hullCheckBox.isChecked());
            }
        });

        thirdpartyCheckBox = root.findViewById(R.id.thirdpartyCheckBox);
        ((LinearLayout) thirdpartyCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdpartyCheckBox.setChecked(!thirdpartyCheckBox.isChecked());
            }
        });

        // The view id is spelled guranteeCheckBox, unlike the field, so renaming the id in code
        // needs the layout id changed with it.
        guaranteeCheckBox = root.findViewById(R.id.guranteeCheckBox);
        ((LinearLayout) guaranteeCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guaranteeCheckBox.setChecked(!guaranteeCheckBox.isChecked());
            }
        });

        root.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is forwarded to the activity only when the fragment is hosted by
                // LaunchActivity, and otherwise the tap does nothing.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });

        root.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keys are added in this fixed order, not screen order, so with hull and oil
                // checked the list is [hull, oil] and the request sends "hull;oil". The list is
                // final so that the nested callback can read it.
                final List<String> pmkeys = new ArrayList<>();
                if (airfilterCheckBox.isChecked())
                    pmkeys.add("airfilter");

                if (antifreezeCheckBox.isChecked())
                    pmkeys.add("antifreeze");

                if (brakeoilCheckBox.isChecked())
                    pmkeys.add("brakeoil");
                if (brakepadCheckBox.isChecked())
                    pmkeys.add("brakepad");
                if (gasfilterCheckBox.isChecked())
                    pmkeys.add("gasfilter");

                if (gearoilCheckBox.isChecked())
                    pmkeys.add("gearoil");

                if (hullCheckBox.isChecked())
                    pmkeys.add("hull");

                if (oilCheckBox.isChecked())
                    pmkeys.add("oil");

                if (oilfilterCheckBox.isChecked())
                    pmkeys.add("oilfilter");

                if (timingbeltCheckBox.isChecked())
                    pmkeys.add("timingbelt");

                if (tirechangeCheckBox.isChecked())
                    pmkeys.add("tirechange");

                if (tireswapCheckBox.isChecked())
                    pmkeys.add("tireswap");

                if (thirdpartyCheckBox.isChecked())
                    pmkeys.add("thirdparty");

                if (guaranteeCheckBox.isChecked())
                    pmkeys.add("guarantee");

                // With nothing checked, only a toast is shown, with no dialog and no request.
                if (pmkeys.size() == 0)
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.no_service_selected), Toast.LENGTH_SHORT).show();
                else {
                    MyAlertDialog alertDialog = new MyAlertDialog(getContext());
                    // Title and message come from translated strings. The positive label defaults
                    // to the translated ok text and the negative label to cancel.
                    alertDialog.setTitle(Utility.getTrans(R.string.service_undeleteable));
                    alertDialog.setMessage(Utility.getTrans(R.string.add_pm_confirm));
                    // MyAlertDialog dismisses the dialog before this listener runs, so the request
                    // starts with the dialog already closed.
                    alertDialog.setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // enqueue runs the request off the main thread, and Retrofit on
                            // Android delivers the callbacks back on the main thread, so the
                            // handlers below may touch views.
                            Cache.api.addPms(
                                    Cache.getDefaultImei()
                                    , TextUtils.join(";", pmkeys))
                                    .enqueue(new Callback<Empty>() {
                                        @Override
                                        public void onResponse(Call<Empty> call, Response<Empty> response) {
                                            // Only HTTP 204 counts as success, followed by a toast
                                            // and a step back, unless the user has already left.
                                            // Any other code tells the user nothing was added.
                                            if (response.code() == 204) {
                                                MyToast.makeText(getContext(), Utility.getTrans(R.string.add_pm_success), Toast.LENGTH_SHORT).show();
                                                if (isAdded())
                                                    ((LaunchActivity) getContext()).onBackPressed();
                                            } else {
                                                // Any code other than 204 counts as failure here,
                                                // including other 2xx codes such as 200.
                                                MyToast.makeText(getContext(), Utility.getTrans(R.string.add_pm_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Empty> call, Throwable t) {
                                            // Unlike a non-204 reply, a network failure shows no
                                            // toast and only asks Utility to hide the progress
                                            // layout for this context.
                                            Utility.hideProgressLayout(getContext());
                                        }
                                    });
                        }
                    });
                    // The empty listener still gives the non-cancelable dialog a way out without
                    // sending anything. Pressing it only dismisses the dialog.
                    alertDialog.setNegativeButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    // The dialog appears only here, because the setters above just fill in and
                    // reveal its parts.
                    alertDialog.show();
                }


            }
        });

        // Returned to the fragment manager, which attaches it because it was inflated without a
        // parent.
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
