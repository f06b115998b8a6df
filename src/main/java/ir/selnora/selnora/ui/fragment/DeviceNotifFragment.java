/*
 * Lets the user view and change the alert settings and the single circular geofence of the device
 * held in Cache.defaultDevice. When the view is created, the settings come from the cache, or from
 * the server if the cache has none, and fill two edit fields and a set of checkboxes. Saving,
 * after a confirmation, validates the fields and writes them to the cache first, then sends them
 * only if they differ, restoring the previous settings if the request fails. Tapping the geofence
 * row opens a map dialog where a tap places the circle, a seek bar sizes it, and OK creates,
 * updates or deletes the zone on the server. The committed center and radius, their in-dialog
 * copies and the dialog's MapView are shared fields, and the fragment's lifecycle callbacks are
 * forwarded to that MapView.
 */
package ir.selnora.selnora.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.internal.LinkedTreeMap;
import com.google.maps.android.SphericalUtil;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.DeviceNotif;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.core.model.Geofence;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.dialog.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceNotifFragment extends Fragment {

    /**
     * MapView inside the most recently opened geofence dialog; it is replaced on each opening and
     * receives the fragment's lifecycle calls below.
     */
    private MapView mapView;

    /**
     * Map handed over by onMapReady; it is null until the first dialog's map has loaded.
     */
    private GoogleMap map;

    private LinearLayout geofenceLayout;

    /**
     * Max speed is typed as a whole number, and min voltage in whole volts, though the model holds
     * that voltage multiplied by 1000.
     */
    private EditText maxSpeedEditText,
            minVoltageEditText;

    /**
     * One checkbox per alert flag; fillField copies flags into them and initDeviceNotifs reads
     * them back, so a new flag needs a line in both methods and in setNotifs.
     */
    private AppCompatCheckBox alarmBurglarCheckbox,
            batteryDisconnectedCheckbox,
            duePmsCheckbox,
            engineoffCheckbox,
            engineonCheckbox,
            geofenceEnterCheckbox,
            geofenceExitCheckbox,
            idlingCheckbox,
            lowvoltageCheckbox,
            overpseedCheckbox,
            towingCheckbox,
            unplugCheckbox,
            greenDrivingCheckbox;

    /**
     * Circle drawn on the current dialog's map; null means no zone is placed, and OK then treats
     * it as a delete request.
     */
    private Circle geofencezone;

    /**
     * radius and centerPoint are the committed values the dialog opens with; the temp copies
     * follow map taps, the seek bar and clear, and OK copies them back.
     */
    private int radius, tempRadius;

    private LatLng centerPoint, tempCenterPoint;

    /**
     * Looks up the form widgets, hides the unplug and idling rows for models not starting with
     * "B9", and wires the geofence row to open the map dialog.
     */
    private void bindViews(View view, Bundle savedInstanceState) {

        geofenceLayout = view.findViewById(R.id.geofence_layout);

        maxSpeedEditText = view.findViewById(R.id.max_speed_edt);
        minVoltageEditText = view.findViewById(R.id.min_voltage_edt);

        alarmBurglarCheckbox = view.findViewById(R.id.alarm_burglar_alarm_cbx);
        batteryDisconnectedCheckbox = view.findViewById(R.id.battery_disconnected_alarm_cbx);
        duePmsCheckbox = view.findViewById(R.id.duepms_alarm_cbx);
        engineoffCheckbox = view.findViewById(R.id.engineoff_alarm_cbx);
        engineonCheckbox = view.findViewById(R.id.engineon_alarm_cbx);
        geofenceEnterCheckbox = view.findViewById(R.id.geofenceenter_alarm_cbx);
        geofenceExitCheckbox = view.findViewById(R.id.geofenceexit_alarm_cbx);
        idlingCheckbox = view.findViewById(R.id.idling_alarm_cbx);
        lowvoltageCheckbox = view.findViewById(R.id.lowvoltage_alarm_cbx);
        overpseedCheckbox = view.findViewById(R.id.overpseed_alarm_cbx);
        towingCheckbox = view.findViewById(R.id.towing_alarm_cbx);
        unplugCheckbox = view.findViewById(R.id.unplug_alarm_cbx);
        greenDrivingCheckbox = view.findViewById(R.id.greendriving_alarm_cbx);

        // getModel is called on Cache.defaultDevice here without a null check, so the device must
        // be set before this fragment's view is built.
        if (!Cache.defaultDevice.getModel().startsWith("B9")) {
            view.findViewById(R.id.unplug_layout).setVisibility(View.GONE);
            view.findViewById(R.id.idling_layout).setVisibility(View.GONE);
        }

        geofenceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A server fetch happens only when the cached device has no geofence; otherwise
                // the dialog opens at once with the cached one.
                if (Cache.defaultDevice != null && Cache.defaultDevice.getGeofence() == null) {

                    Cache.api.getGeofences(Cache.getDefaultImei(), "").enqueue(new Callback<ArrayList<HashMap>>() {

                        @Override
                        public void onFailure(Call<ArrayList<HashMap>> call, Throwable t) {
                            // On a network failure the dialog still opens, with the cached
                            // geofence if any, or with the fallback center when there is none.
                            Utility.hideProgressLayout(getContext());
                            fillGeofence(Cache.defaultDevice.getGeofence());
                        }

                        @Override
                        public void onResponse(Call<ArrayList<HashMap>> call, Response<ArrayList<HashMap>> response) {

                            // Only the first geofence in the list is used. An empty list or a
                            // non-200 code leaves the cache as it was.
                            if (response.code() == 200 && response.body().size() > 0) {

                                HashMap geofenceObj = response.body().get(0);

                                Geofence geofence = new Geofence();
                                // Untyped JSON numbers come back here as text such as "5.0", so
                                // they are parsed as doubles and cast; "5.0" becomes the id 5.
                                geofence.setGeofenceid((int) Double.parseDouble(geofenceObj.get("geofenceid").toString()));
                                if (geofenceObj.get("name") != null) {
                                    geofence.setName(geofenceObj.get("name").toString());
                                }
                                geofence.setLatitude(Double.parseDouble(geofenceObj.get("latitude").toString()));
                                geofence.setLongitude(Double.parseDouble(geofenceObj.get("longitude").toString()));
                                geofence.setRadius((int) Double.parseDouble(geofenceObj.get("radius").toString()));

                                Cache.defaultDevice.setGeofence(geofence);
                            }

                            fillGeofence(Cache.defaultDevice.getGeofence());

                            // The device is saved even when nothing new was stored.
                            Cache.defaultDevice.save();
                        }
                    });

                } else {

                    fillGeofence(Cache.defaultDevice.getGeofence());
                }
            }
        });
    }

    /**
     * Copies stored alert settings into the form; a null notif leaves the widgets untouched.
     */
    private void fillField(DeviceNotif notif) {

        if (notif != null) {

            maxSpeedEditText.setText(String.valueOf(notif.getMaxspeed()));
            // The cast applies before the division, so this is integer division: a stored 12500
            // shows as 12.
            minVoltageEditText.setText(String.valueOf((int) notif.getMinvoltage() / 1000));

            alarmBurglarCheckbox.setChecked(notif.isAlarmburglar());
            batteryDisconnectedCheckbox.setChecked(notif.isBatterydisconnected());
            duePmsCheckbox.setChecked(notif.isDuepms());
            engineoffCheckbox.setChecked(notif.isEngineoff());
            engineonCheckbox.setChecked(notif.isEngineon());
            geofenceEnterCheckbox.setChecked(notif.isGeofenceenter());
            geofenceExitCheckbox.setChecked(notif.isGeofenceexit());
            idlingCheckbox.setChecked(notif.isIdling());
            lowvoltageCheckbox.setChecked(notif.isLowvoltage());
            overpseedCheckbox.setChecked(notif.isOverspeed());
            towingCheckbox.setChecked(notif.isTowing());
            unplugCheckbox.setChecked(notif.isUnplug());
            greenDrivingCheckbox.setChecked(notif.isGreendriving());
        }
    }

    /**
     * Opens the geofence dialog. The starting center is the given geofence, else the device's last
     * position, else a fixed point; the last two start at 10000 m, matching seek bar progress 99.
     */
    private void fillGeofence(Geofence geofence) {

        if (geofence != null) {

            centerPoint = new LatLng(geofence.getLatitude(), geofence.getLongitude());
            radius = geofence.getRadius();

        } else {

            Position position = Cache.defaultDevice.getPosition();
            if (position != null) {
                centerPoint = new LatLng(position.getLat(), position.getLon());
                radius = 10000;

            } else {
                centerPoint = new LatLng(32.064342, 54.253031);
                radius = 10000;
            }
        }

        // A new dialog and MapView are built on every call; the earlier map's circle and listeners
        // are not reused.
        final AppCompatDialog dialog = new AppCompatDialog(getContext());
        // Back and outside touches do not close the dialog, so it closes only through OK or
        // cancel, and both reset geofencezone.
        dialog.setCancelable(false);
        final View view = View.inflate(getContext(), R.layout.fragment_geofence, null);
        // Lays the dialog out left to right even under a right-to-left locale.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // The map of a dialog opened before is released; the callbacks below serve the new one.
        if (mapView != null) {
            mapView.onPause();
            mapView.onDestroy();
        }
        mapView = view.findViewById(R.id.map);
        // A MapView outside the fragment's own layout must be driven by hand: it gets onCreate and
        // onResume here, and later calls come from the fragment's lifecycle methods.
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();

        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {

                map = googleMap;

                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setMinZoomPreference(5);

                // The temp copies start equal to the committed values, so OK without any change
                // resends the same center and radius.
                tempCenterPoint = centerPoint;
                tempRadius = radius;

                // A circle is drawn at once only for an existing geofence; for the fallback
                // centers the user must tap the map before OK will save anything.
                if (geofence != null) {
                    geofencezone = map.addCircle(new CircleOptions()
                            .radius(radius)
                            .center(centerPoint)
                            .strokeWidth(0)
                            .fillColor(Color.parseColor("#AA00FF00"))
                    );
                }

                // Frames the whole circle. This form takes an explicit 500 by 500 pixel size with
                // 100 padding, which the Maps API accepts before the map view has been laid out.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(toBounds(centerPoint, radius), 500, 500, 100));

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(@NonNull LatLng latLng) {

                        // A tap moves the pending center; the circle keeps its current radius if
                        // it exists, or is created with tempRadius.
                        tempCenterPoint = latLng;

                        if (geofencezone != null) {

                            geofencezone.setCenter(tempCenterPoint);

                        } else {

                            geofencezone = map.addCircle(new CircleOptions()
                                    .radius(tempRadius)
                                    .center(tempCenterPoint)
                                    .strokeWidth(0)
                                    .fillColor(Color.parseColor("#AA00FF00"))
                            );
                        }
                    }
                });
            }
        });

        Button geofence_ok = view.findViewById(R.id.geofence_ok);

        geofence_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The previous geofence is read before initGeofence, because initGeofence
                // overwrites the cache; this copy is what failure paths restore.
                final Geofence oldGeofence = Cache.defaultDevice.getGeofence();

                if (geofencezone != null) {

                    // Commits the in-dialog edits; initGeofence reads the shared centerPoint and
                    // radius fields, not the temp ones.
                    radius = tempRadius;
                    centerPoint = tempCenterPoint;

                    final Geofence newGeofence = initGeofence();

                    if (newGeofence != null) {

                        // A request is sent only when there was no geofence or the center or
                        // radius changed; an unchanged zone sends nothing.
                        if (oldGeofence == null
                                || newGeofence.getLatitude() != oldGeofence.getLatitude()
                                || newGeofence.getLongitude() != oldGeofence.getLongitude()
                                || newGeofence.getRadius() != oldGeofence.getRadius()) {

                            // Keeping the old id makes the server update the existing zone instead
                            // of adding a second one.
                            if (oldGeofence != null) {
                                newGeofence.setGeofenceid(oldGeofence.getGeofenceid());
                            }

                            // The zone is always sent as a "circle" under the name set in
                            // initGeofence.
                            Cache.api.setGeofence(
                                    newGeofence.getGeofenceid(),
                                    newGeofence.getImei(),
                                    "",
                                    newGeofence.getName(),
                                    "circle",
                                    newGeofence.getLatitude(),
                                    newGeofence.getLongitude(),
                                    newGeofence.getRadius(),
                                    ""
                            ).enqueue(new Callback<Geofence>() {

                                @Override
                                public void onFailure(Call<Geofence> call, Throwable t) {
                                    Utility.hideProgressLayout(getContext());
                                    Cache.defaultDevice.setGeofence(oldGeofence);
                                    Cache.defaultDevice.save();
                                }

                                @Override
                                public void onResponse(Call<Geofence> call, Response<Geofence> response) {

                                    // The server's id is stored only on a 200. Other codes put
                                    // the previous geofence back.
                                    if (response.code() == 200) {

                                        MyToast.makeText(
                                                getContext(),
                                                Utility.getTrans(R.string.save_geofence_success),
                                                Toast.LENGTH_SHORT
                                        ).show();

                                        // The id from the response replaces the local one, so a
                                        // first-time zone gets its server id for later updates and
                                        // deletes.
                                        newGeofence.setGeofenceid(response.body().getGeofenceid());

                                        Cache.defaultDevice.setGeofence(newGeofence);
                                        Cache.defaultDevice.save();
                                    } else {
                                        Cache.defaultDevice.setGeofence(oldGeofence);
                                        Cache.defaultDevice.save();
                                    }
                                }
                            });
                        }
                    }

                } else {

                    // No circle on the map at OK means delete; with no stored geofence there is
                    // nothing to delete and the dialog just closes.
                    if (oldGeofence != null) {

                        Cache.api.deleteGeofence(oldGeofence.getGeofenceid()).enqueue(new Callback<Empty>() {

                            @Override
                            public void onFailure(Call<Empty> call, Throwable t) {
                                Utility.hideProgressLayout(getContext());
                            }

                            @Override
                            public void onResponse(Call<Empty> call, Response<Empty> response) {

                                // Only 204 counts as a successful delete; any other code keeps the
                                // cached geofence.
                                if (response.code() == 204) {

                                    MyToast.makeText(
                                            getContext(),
                                            Utility.getTrans(R.string.delete_geofence_success),
                                            Toast.LENGTH_SHORT
                                    ).show();

                                    Cache.defaultDevice.setGeofence(null);
                                    Cache.defaultDevice.save();
                                }
                            }
                        });
                    }
                }

                // As on cancel, this dismissed map's circle is let go: a later dialog draws its own.
                geofencezone = null;
                dialog.dismiss();
            }
        });

        Button geofence_clear = view.findViewById(R.id.geofence_clear);

        geofence_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Clearing sets tempCenterPoint to null, which also disables the center button
                // until a new tap places a zone.
                if (geofencezone != null) {
                    tempCenterPoint = null;
                    geofencezone.remove();
                    geofencezone = null;
                }
            }
        });

        view.findViewById(R.id.geofence_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The circle belongs to the map being dismissed, so it is let go without updating
                // radius or centerPoint.
                geofencezone = null;

                dialog.dismiss();
            }
        });

        view.findViewById(R.id.centerMap).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (tempCenterPoint != null) {

                    // Frames the pending zone, using the two-argument bounds form since the map is
                    // on screen by now.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(toBounds(tempCenterPoint, tempRadius), 100));
                }
            }
        });

        final TextView radius_txt = view.findViewById(R.id.radius);

        SeekBar radiusSeekBar = view.findViewById(R.id.seekBar);

        // progress 0..99 maps to 100 m steps up to 10 km, above that to 1 km steps
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Example: progress 0 gives 100 m, 24 gives 2500 m, and 99 gives 10000 m; progress
                // 100 jumps to 11000 m.
                if (i <= 99) {
                    tempRadius = i * 100 + 100;

                } else {
                    tempRadius = (i - 99) * 1000 + 10000;
                }

                if (tempRadius < 1000) {
                    radius_txt.setText(Utility.getTrans(R.string.geofence_radius) + tempRadius + Utility.getTrans(R.string.meter));

                } else {
                    // Dividing by 100, then by 10.0, gives kilometres to one decimal: 2500 shows
                    // as 2.5, and 15000 as 15.0.
                    radius_txt.setText(Utility.getTrans(R.string.geofence_radius) + (tempRadius / 100 / 10.0) + Utility.getTrans(R.string.kilometer));
                }

                if (geofencezone != null) {
                    geofencezone.setRadius(tempRadius);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Inverse of the mapping above: 10000 gives progress 99, and 15000 gives (15000 - 10000) /
        // 1000 + 99 = 104, which maps back to 15000. Radii between steps round down.
        if (radius <= 10000) {

            radiusSeekBar.setProgress((radius - 100) / 100);
        } else {

            radiusSeekBar.setProgress((radius - 10000) / 1000 + 99);
        }

        // The seek bar is set before the dialog is shown, so its listener has already set
        // tempRadius and the label by the time the user sees it.
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Validates the form and builds a DeviceNotif from it, or shows a message and returns null; on
     * null the cache is untouched.
     */
    private DeviceNotif initDeviceNotifs() {

        try {

            // Both fields must parse as whole numbers, so an input such as "12.5" is rejected with
            // the integer message.
            int maxSpeed = Integer.parseInt(maxSpeedEditText.getText().toString());
            // Accepted speeds run from 0 to 260 inclusive.
            if (maxSpeed > 260 || maxSpeed < 0) {

                MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_speed), Toast.LENGTH_SHORT).show();
                return null;
            }

        } catch (Exception e) {

            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_speed_integer), Toast.LENGTH_SHORT).show();
            return null;
        }

        try {

            int minVoltage = Integer.parseInt(minVoltageEditText.getText().toString());
            // Accepted voltages run from 0 to 30 volts inclusive.
            if (minVoltage > 30 || minVoltage < 0) {

                MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_voltage), Toast.LENGTH_SHORT).show();
                return null;
            }

        } catch (Exception e) {

            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_voltage_integer), Toast.LENGTH_SHORT).show();
            return null;
        }

        DeviceNotif notif = new DeviceNotif();
        notif.setImei(Cache.getDefaultImei());
        notif.setMaxspeed(Integer.parseInt(maxSpeedEditText.getText().toString()));
        // Volts are stored multiplied by 1000: an input of 12 is stored as 12000.0, which
        // fillField turns back into 12.
        notif.setMinvoltage((Double.parseDouble(minVoltageEditText.getText().toString()) * 1000));

        notif.setAlarmburglar(alarmBurglarCheckbox.isChecked());
        notif.setBatterydisconnected(batteryDisconnectedCheckbox.isChecked());
        notif.setDuepms(duePmsCheckbox.isChecked());
        notif.setEngineoff(engineoffCheckbox.isChecked());
        notif.setEngineon(engineonCheckbox.isChecked());
        notif.setGeofenceenter(geofenceEnterCheckbox.isChecked());
        notif.setGeofenceexit(geofenceExitCheckbox.isChecked());
        notif.setIdling(idlingCheckbox.isChecked());
        notif.setLowvoltage(lowvoltageCheckbox.isChecked());
        notif.setOverspeed(overpseedCheckbox.isChecked());
        notif.setTowing(towingCheckbox.isChecked());
        notif.setUnplug(unplugCheckbox.isChecked());
        notif.setGreendriving(greenDrivingCheckbox.isChecked());

        // The cache is updated before the request is sent; a failed request puts the previous
        // settings back.
        Cache.defaultDevice.setDeviceNotif(notif);
        Cache.defaultDevice.save();

        return notif;
    }

    /**
     * Builds a geofence from the committed centerPoint and radius, named with the translated
     * "home" string, and writes it to the cache; returns null if no center is set.
     */
    private Geofence initGeofence() {

        final Geofence geofence = new Geofence();
        geofence.setImei(Cache.getDefaultImei());

        geofence.setName(Utility.getTrans(R.string.home));

        // The catch handles a null centerPoint, which surfaces as an exception when its
        // coordinates are read.
        try {
            double latitude = centerPoint.latitude;
            double longitude = centerPoint.longitude;

            geofence.setLatitude(latitude);
            geofence.setLongitude(longitude);
            geofence.setRadius(radius);

        } catch (Exception e) {

            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_geofence), Toast.LENGTH_SHORT).show();
            return null;
        }

        // The cache is updated before any server response; a failed request puts the previous
        // geofence back.
        Cache.defaultDevice.setGeofence(geofence);
        Cache.defaultDevice.save();

        return geofence;
    }

    /**
     * Saves the alert form. It reads the old settings first because initDeviceNotifs overwrites
     * the cache, then sends a request only if any flag or limit changed.
     */
    private void setNotifs() {

        final DeviceNotif oldNotif = Cache.defaultDevice.getDeviceNotif();
        final DeviceNotif notif = initDeviceNotifs();

        if (notif != null) {

            // All thirteen flags and both limits are compared; a new setting missing here would
            // not trigger a request on its own.
            if (oldNotif == null

                    || notif.isAlarmburglar() != oldNotif.isAlarmburglar()
                    || notif.isBatterydisconnected() != oldNotif.isBatterydisconnected()
                    || notif.isDuepms() != oldNotif.isDuepms()
                    || notif.isEngineoff() != oldNotif.isEngineoff()
                    || notif.isEngineon() != oldNotif.isEngineon()
                    || notif.isGeofenceenter() != oldNotif.isGeofenceenter()
                    || notif.isGeofenceexit() != oldNotif.isGeofenceexit()
                    || notif.isIdling() != oldNotif.isIdling()
                    || notif.isLowvoltage() != oldNotif.isLowvoltage()
                    || notif.isOverspeed() != oldNotif.isOverspeed()
                    || notif.isTowing() != oldNotif.isTowing()
                    || notif.isGreendriving() != oldNotif.isGreendriving()
                    || notif.isUnplug() != oldNotif.isUnplug()

                    || notif.getMaxspeed() != oldNotif.getMaxspeed()
                    || notif.getMinvoltage() != oldNotif.getMinvoltage()


            ) {

                // The argument order follows the API method and differs from the order of the
                // comparisons above, so any edit must keep it aligned with that signature.
                Cache.api.setDeviceNotifs(
                        Cache.getDefaultImei(),
                        notif.getMinvoltage(),
                        notif.isLowvoltage(),
                        notif.getMaxspeed(),
                        notif.isOverspeed(),
                        notif.isTowing(),
                        notif.isGeofenceenter(),
                        notif.isGeofenceexit(),
                        notif.isDuepms(),
                        notif.isEngineon(),
                        notif.isEngineoff(),
                        notif.isBatterydisconnected(),
                        notif.isIdling(),
                        notif.isAlarmburglar(),
                        notif.isUnplug(),
                        notif.isGreendriving()

                ).enqueue(new Callback<Empty>() {

                    @Override
                    public void onFailure(Call<Empty> call, Throwable t) {
                        Utility.hideProgressLayout(getContext());
                        // On a network failure the cache goes back to the previous settings; they
                        // are null if the server had none cached.
                        Cache.defaultDevice.setDeviceNotif(oldNotif);
                        Cache.defaultDevice.save();
                    }

                    @Override
                    public void onResponse(Call<Empty> call, Response<Empty> response) {

                        // Success here is 204 only. Other codes restore the previous settings
                        // without a message, so saving again sends.
                        if (response.code() == 204) {

                            MyToast.makeText(getContext(), Utility.getTrans(R.string.save_alerts_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Cache.defaultDevice.setDeviceNotif(oldNotif);
                            Cache.defaultDevice.save();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the alert form, wires the back and save buttons, and fills the form from the cache,
     * fetching it from the server only when the cache has no settings.
     */
    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout is inflated without a parent, so attributes that depend on the container's
        // layout parameters are not applied.
        View view = inflater.inflate(R.layout.fragment_device_notif, null);

        ImageButton back_btn = view.findViewById(R.id.back_btn);

        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Back goes to the host only when the host is a LaunchActivity; in any other host
                // the button does nothing.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });

        bindViews(view, savedInstanceState);

        // The fetch happens only if a device is set and has no cached settings; otherwise the form
        // fills straight from the cache.
        if (Cache.defaultDevice != null && Cache.defaultDevice.getDeviceNotif() == null) {

            Cache.api.getDeviceNotifs(Cache.getDefaultImei()).enqueue(new Callback<HashMap>() {

                @Override
                public void onFailure(Call<HashMap> call, Throwable t) {
                    Utility.hideProgressLayout(getContext());
                    fillField(Cache.defaultDevice.getDeviceNotif());
                }

                @Override
                public void onResponse(Call<HashMap> call, Response<HashMap> response) {

                    // A non-200 code fills the form from the cache, which holds no settings here,
                    // so the form keeps its layout defaults.
                    if (response.code() == 200) {

                        // The settings sit under the "notifs" key. A missing key skips the fill,
                        // but the device is still saved.
                        LinkedTreeMap options = (LinkedTreeMap) response.body().get("notifs");

                        if (options != null) {

                            DeviceNotif notif = new DeviceNotif();
                            notif.setImei(Cache.getDefaultImei());
                            // Each flag is read through its text, so only the text "true" (in any
                            // case) gives true; any other value gives false.
                            notif.setAlarmburglar(Boolean.valueOf(options.get("alarmburglar").toString()));
                            notif.setBatterydisconnected(Boolean.valueOf(options.get("batterydisconnected").toString()));
                            notif.setDuepms(Boolean.valueOf(options.get("duepms").toString()));
                            notif.setEngineoff(Boolean.valueOf(options.get("engineoff").toString()));
                            notif.setEngineon(Boolean.valueOf(options.get("engineon").toString()));
                            notif.setGeofenceenter(Boolean.valueOf(options.get("geofenceenter").toString()));
                            notif.setGeofenceexit(Boolean.valueOf(options.get("geofenceexit").toString()));
                            notif.setIdling(Boolean.valueOf(options.get("idling").toString()));
                            notif.setLowvoltage(Boolean.valueOf(options.get("lowvoltage").toString()));
                            notif.setOverspeed(Boolean.valueOf(options.get("overspeed").toString()));
                            notif.setTowing(Boolean.valueOf(options.get("towing").toString()));
                            notif.setUnplug(Boolean.valueOf(options.get("unplug").toString()));
                            notif.setGreendriving(Boolean.valueOf(options.get("greendriving").toString()));

                            // maxspeed may arrive as a double such as 80.0 and is truncated to 80.
                            notif.setMaxspeed((int) Double.parseDouble(options.get("maxspeed").toString()));
                            // minvoltage is stored as received, in the same scaled unit that
                            // fillField divides by 1000.
                            notif.setMinvoltage(Double.parseDouble(options.get("minvoltage").toString()));

                            Cache.defaultDevice.setDeviceNotif(notif);

                            fillField(Cache.defaultDevice.getDeviceNotif());
                        }

                        Cache.defaultDevice.save();

                    } else {

                        fillField(Cache.defaultDevice.getDeviceNotif());
                    }
                }
            });

        } else {

            fillField(Cache.defaultDevice.getDeviceNotif());
        }

        // Saving asks for confirmation first; only the positive button runs setNotifs, and the
        // negative handler does nothing.
        view.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final MyAlertDialog dialog = new MyAlertDialog(getContext());
                dialog.setTitle(Utility.getTrans(R.string.save_alerts_confirm));
                dialog.setPositiveButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        setNotifs();
                    }

                }).setNegativeButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                    }

                }).show();
            }
        });

        return view;
    }

    /**
     * The lifecycle callbacks below pass each event on to the current dialog's MapView, if one was
     * created, so the map follows the fragment's state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mapView) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mapView) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mapView) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mapView) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mapView) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != mapView) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != mapView) {
            mapView.onStop();
        }
    }

    /**
     * Returns a square box around a circle of the given radius in metres. Its corners lie radius
     * times the square root of 2 from the center, toward the southwest (225°) and northeast (45°).
     */
    public LatLngBounds toBounds(LatLng center, double radius) {

        // Example: radius 1000 puts each corner about 1414 m away, so each edge of the box sits
        // 1000 m from the center and the circle fits inside.
        double distanceFromCenterToCorner = radius * Math.sqrt(2.0);

        LatLng southwestCorner

                = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0);

        LatLng northeastCorner

                = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0);

        return new LatLngBounds(southwestCorner, northeastCorner);
    }
}
