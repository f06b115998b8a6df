/*
 * A list row for one periodic-maintenance config, named by its pmkey, that can edit or delete that
 * config on the server. withIdentifier must run before use, since it sets the pmkey, the icon and
 * both click handlers. Tapping the name opens a dialog with a time row and a distance row
 * prefilled from the stored thresholds, and a successful save writes the new values back here.
 * Deleting needs master access and, on success, gives the key back to ManageServicesFragment,
 * drops it from the cached device position and removes this row.
 */
package ir.selnora.selnora.ui.component;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.ui.dialog.ConfigDialog;
import ir.selnora.selnora.ui.dialog.MyAlertDialog;
import ir.selnora.selnora.ui.fragment.ManageServicesFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceSwitchItem extends LinearLayout {
    private ImageView icon, remove;
    private TextView nameTextView;
    private String pmkey;
    /**
     * Zero means unset, and unset rows open in the dialog switched off. Both thresholds are
     * updated only after the server accepts a save.
     */
    private int timeThreshold = 0;
    private int distanceThreshold = 0;

    /**
     * Made again on every showConfig call, so they point at the rows of the latest dialog.
     */
    public ServiceItem time, distance;

    public ServiceSwitchItem(Context context, int timeThreshold, int distanceThreshold) {
        super(context);
        init(timeThreshold, distanceThreshold);
    }

    public void init(int timeThreshold, int distanceThreshold) {
        setClickable(true);
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.item_service_switch_layout, this);
        nameTextView = findViewById(R.id.name);
        icon = findViewById(R.id.icon);
        remove = findViewById(R.id.remove);

        this.timeThreshold = timeThreshold;
        this.distanceThreshold = distanceThreshold;
    }


    /**
     * The pmkey is looked up by name as a string resource to fill the dialog message. A name with
     * no match gives id 0.
     */
    public void showConfig() {
        final ConfigDialog dialog = new ConfigDialog();
        int resId = getContext().getResources().getIdentifier(pmkey, "string", getContext().getPackageName());

        dialog.showDialog((Activity) getContext(), Utility.getTrans(R.string.edit_pm_config), Utility.getTransWithParams(R.string.select_pm_parameters, Utility.getTrans(resId)));
        time = new ServiceItem(getContext(), "time").withName(R.string.service_base_time).withIcon(R.drawable.clock);
        // Only a positive threshold prefills the row and turns it on, so 0 leaves the time row
        // empty and off.
        if (timeThreshold > 0) {
            time.value.setText(String.valueOf(timeThreshold));
            time.enable();
        }

        distance = new ServiceItem(getContext(), "distance").withName(R.string.service_base_distance).withIcon(R.drawable.ic_distance);
        if (distanceThreshold > 0) {
            distance.value.setText(String.valueOf(distanceThreshold));
            distance.enable();
        }

        dialog.addView(time);
        dialog.addView(distance);


        // These configs are time-based only
        if (pmkey.equals("hull") || pmkey.equals("thirdparty")) {
            // The row is hidden but kept, so its getValue still goes into the saved request.
            distance.setVisibility(View.GONE);
        }

        dialog.dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int idistance = distance.getValue();
                final int itime = time.getValue();
                // A save needs at least one nonzero value. A row that is switched off or left
                // empty counts as 0.
                if (idistance == 0 && itime == 0) {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.no_zero_time_distance), Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismissDialog();
                // The dialog closes before the request is sent, so a failed save leaves nothing
                // open to retry in.
                Cache.api.setPmConfig(Cache.getDefaultImei(), pmkey, itime, idistance).enqueue(new Callback<Empty>() {
                    @Override
                    public void onResponse(Call<Empty> call, Response<Empty> response) {
                        // Only status 204 counts as saved. Any other code leaves the thresholds as
                        // they were and shows no message.
                        if (response.code() == 204) {

                            timeThreshold = itime;
                            distanceThreshold = idistance;
                            MyToast.makeText(getContext(), Utility.getTrans(R.string.save_change_success), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Empty> call, Throwable t) {
                        // On network failure the progress layout is hidden and the user is told;
                        // the thresholds stay unchanged.
                        Utility.hideProgressLayout(getContext());
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.check_internet), Toast.LENGTH_SHORT).show();

                    }
                });

            }
        });


    }

    /**
     * The identifier is both the pmkey for the API calls and the name of the drawable used for the
     * icon.
     */
    public ServiceSwitchItem withIdentifier(String identifier) {
        this.pmkey = identifier;

        int resId = getContext().getResources().getIdentifier(identifier, "drawable", getContext().getPackageName());
        icon.setImageResource(resId);
        remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users without master access only get a toast, and no dialog is shown.
                if (Cache.isMaster()) {
                    final MyAlertDialog dialog = new MyAlertDialog(getContext());
                    dialog.setTitle(Utility.getTrans(R.string.delete_config_confirm));
                    // The negative button's handler does nothing here.
                    dialog.setNegativeButton(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    dialog.setPositiveButton(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Cache.api.deletePmConfig(Cache.getDefaultImei(), pmkey).enqueue(new Callback<Empty>() {
                                @Override
                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                    // On 204 the key becomes available again in the services
                                    // screen, and the cached position, when present, stops listing
                                    // it.
                                    if (response.code() == 204) {
                                        ManageServicesFragment.getInstance().addPmKey(pmkey);
                                        Position position = Cache.defaultDevice.getPosition();
                                        if (position != null)
                                            position.removePmconfig(pmkey);

                                        // The parent is checked because the row may already have
                                        // been removed from the layout by the time the response
                                        // arrives.
                                        if (getParent() != null)
                                            ((ViewGroup) getParent()).removeView(ServiceSwitchItem.this);
                                    }
                                }


                                @Override
                                public void onFailure(Call<Empty> call, Throwable t) {
                                    Utility.hideProgressLayout(getContext());

                                }
                            });
                        }
                    });
                    dialog.show();
                } else MyToast.makeText(getContext(), Utility.getTrans(R.string.need_master_access), Toast.LENGTH_SHORT).show();
            }
        });

        nameTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the name, not the whole row, opens the config dialog.
                showConfig();
            }
        });
        return this;
    }

    public ServiceSwitchItem withName(@StringRes int resId) {
        nameTextView.setText(resId);
        return this;
    }


}
