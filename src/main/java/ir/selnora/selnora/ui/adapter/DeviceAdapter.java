/*
 * Shows a list of devices, each row giving name, IMEI, serial and a plan status worked out from
 * the plan expiration time, and sends a tap on a row to the screen that device needs next. Binding
 * fills the holder's four text views and attaches a click listener to the row layout. A tap reads
 * the "username" and "needagreement" preferences that InstanceAdapter stores at login. For a ready
 * device it writes "default_device_imei", which InstanceAdapter checks to choose between device
 * selection and the dashboard.
 */
package ir.selnora.selnora.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Device;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.fragment.PolicyFragment;
import ir.selnora.selnora.ui.fragment.UserInfoFragment;

import java.util.Date;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    /**
     * May be null; getItemCount then reports no rows.
     */
    private List<Device> devices;
    private Context context;

    public DeviceAdapter(List<Device> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (devices == null) return 0;
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder deviceViewHolder, final int position) {
        deviceViewHolder.deviceNameTextView.setText(devices.get(position).getName());
        deviceViewHolder.deviceImeiTextView.setText(devices.get(position).getImei());

        // Expiration is held in seconds, the same unit as currentTimestamp below, so diffTime
        // turns positive once that moment has passed.
        int expDate = devices.get(position).getPlanexpirationtime();

        // Current date
        Date now = new Date();
        // Current timestamp in seconds
        long currentTimestamp = now.getTime() / 1000;
        // Time diff
        long diffTime = currentTimestamp - expDate;
        String expString;
        // Zero means no plan and is tested first, because with expDate 0 diffTime would equal the
        // whole current timestamp and look like a long-finished plan. Example: a plan that ended
        // 7200 seconds ago gives diffTime 7200 and the finished-plan label followed by
        // formatRelativeString(7200). An expiry still ahead gives a negative diff and the active
        // label with the formatted expiry date.
        if (expDate == 0)
            expString = Utility.getTrans(R.string.noplan);
        else if (diffTime > 0)
            expString = Utility.getTrans(R.string.finished_plan) + Utility.formatRelativeString(diffTime);
        else
            expString = Utility.getTrans(R.string.active_plan) + Utility.formatDateTime(Utility.SHORT_DATETIME, (long) expDate);
        deviceViewHolder.devicePlanTextView.setText(expString);
        deviceViewHolder.deviceSerialTextView.setText(devices.get(position).getSerial());
        deviceViewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device is looked up at click time, using the position captured when the row
                // was bound.
                Device d = devices.get(position);
                // needguarantee and ismaster are compared with the text "true", so any other
                // value, including other casing, counts as false. The guarantee form opens only
                // for a master user with internet access, and PolicyFragment receives the device
                // IMEI.
                if (d.getNeedguarantee().equals("true")) {
                    // Guarantee needed
                    if (d.getIsmaster().equals("true")) {
                        // Master user
                        if (Cache.isInternetAccess) {
                            MyToast.makeText(context, Utility.getTrans(R.string.fill_guarantee), Toast.LENGTH_LONG).show();
                            Bundle bundle = new Bundle();
                            bundle.putString("imei", d.getImei());
                            Fragment fragment = new PolicyFragment();
                            fragment.setArguments(bundle);
                            FragmentHelper.getInstance(context).addToStack(fragment);
                        } else
                            MyToast.makeText(context, Utility.getTrans(R.string.guarantee_need_internet), Toast.LENGTH_LONG).show();
                    } else
                        MyToast.makeText(context, Utility.getTrans(R.string.guarantee_need_master), Toast.LENGTH_LONG).show();
                } else {
                    // Guarantee not needed
                    // Check if username not available
                    String username = SharedPreferenceHelper.getSharedPreferenceString("username", "");
                    // An empty username means user info has not been filled. UserInfoFragment then
                    // gets the IMEI and the needagreement flag, which defaults to true when it was
                    // never stored.
                    if (username.isEmpty()) {
                        // Username not available
                        if (Cache.isInternetAccess) {
                            boolean confirm = SharedPreferenceHelper.getSharedPreferenceBoolean("needagreement", true);
                            MyToast.makeText(context, Utility.getTrans(R.string.fill_info), Toast.LENGTH_LONG).show();
                            Bundle bundle = new Bundle();
                            bundle.putString("imei", d.getImei());
                            bundle.putBoolean("needagreement", confirm);
                            Fragment fragment = new UserInfoFragment();
                            fragment.setArguments(bundle);
                            FragmentHelper.getInstance(context).addToStack(fragment);
                        } else
                            MyToast.makeText(context, Utility.getTrans(R.string.guarantee_need_internet), Toast.LENGTH_LONG).show();
                    } else {
                        // Username available
                        SharedPreferenceHelper.setSharedPreferenceString("default_device_imei", d.getImei());
                        ((LaunchActivity) context).showTabLayout();
                        // The cast above requires the adapter's context to be a LaunchActivity.
                        // Saving the IMEI as default_device_imei also makes later logins in
                        // InstanceAdapter open the dashboard instead of device selection.
                        FragmentHelper.getInstance(context).addToStack(Cache.getDashboardFragment());
                    }
                }
            }
        });
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater li = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout parameters are not resolved against the
        // RecyclerView.
        View v = li.inflate(R.layout.item_device_spinner,
                null);
        return new DeviceViewHolder(v);
    }

    /**
     * Holds the views of one device row, looked up once per created holder; mainLayout is the
     * clickable row container.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView deviceNameTextView, deviceImeiTextView, devicePlanTextView, deviceSerialTextView;
        public LinearLayout mainLayout;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            deviceNameTextView = itemView.findViewById(R.id.device_name);
            deviceImeiTextView = itemView.findViewById(R.id.device_imei);
            devicePlanTextView = itemView.findViewById(R.id.device_plan);
            deviceSerialTextView = itemView.findViewById(R.id.device_serial);
            mainLayout = itemView.findViewById(R.id.device_item);
        }
    }
}
