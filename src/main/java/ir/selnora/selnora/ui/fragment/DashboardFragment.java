/*
 * Shows the dashboard for the default tracked device: its last position, speed, battery voltage,
 * door and engine state, GSM and GPS levels, overspeed and geofence flags, and a rotating list of
 * service reminders. onAttach resolves the default IMEI from shared preferences, loads the Device
 * through Sugar ORM, registers a device-update listener and creates two countdown timers.
 * onCreateView binds the views and renders any cached position. Later positions arrive through
 * that listener or through updateDashboard's REST call, and both go through showDeviceInfo, which
 * also rebuilds the service list. Power commands pass through a chain of dialogs from
 * showFirstPowerDialog to sendCommand, which uses SMS when there is no internet access. Shared
 * state lives in the static Cache, and the timers follow the lifecycle: onStart restarts them and
 * onStop and onDetach cancel them.
 */
package ir.selnora.selnora.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.orm.SugarRecord;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SMSProtocol;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Device;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.core.model.KeyValue;
import ir.selnora.selnora.core.model.PmConfig;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.adapter.ServiceAdapter;
import ir.selnora.selnora.ui.component.DrawView;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.component.MyTourGuide;
import ir.selnora.selnora.ui.component.Timer;
import ir.selnora.selnora.ui.dialog.ChartDialog;
import ir.selnora.selnora.ui.dialog.MyAlertDialog;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * The host activity must be a LaunchActivity, because onCreateView, onStart and the service-list
 * click listener all cast to it and would throw ClassCastException under any other host.
 */
public class DashboardFragment extends Fragment {


    private ImageView powerOffImageView;
    private RelativeLayout powerOffLayout;
    private RelativeLayout carAvatarLayout;
    private ImageView carImageView;
    private ImageView powerOnImageView;
    private RelativeLayout powerOnLayout;
    private LinearLayout batteryLayout;
    private TextView batteryTextView;
    private TextView speedTextView;
    /**
     * This field is static so the static updateTimeLabel can reach it, and it refers to the view
     * bound by the most recently created instance; updateTimeLabel writes to it once its device
     * checks pass.
     */
    private static TextView lastupdateTextView;
    private TextView networkSearchTextView;
    private TextView deviceNameTextView;
    private DrawView drawView;
    private TextView serviceNameTextView;
    private TextView logoTextView;
    private ImageView gsmImageView;
    private ImageView gpsImageView;
    private ImageView overspeedImageView;
    private ImageView geofenceImageView;
    /**
     * Looked up in the host activity's view tree rather than in this fragment's layout, and
     * exposed as a public static field.
     */
    public static LinearLayout locationTab;
    /**
     * A ListView used as a carousel of service reminders; its first visible position is treated as
     * the current item, both for the caption and for the auto-rotation.
     */
    private ListView spinner;
    private ViewGroup view;
    /**
     * Created in onAttach with 60000 ms values; showDeviceInfo cancels and restarts it, so its
     * countdown begins again from each newly shown position.
     */
    private Timer timer;
    /**
     * A one-shot 10 s countdown that advances the service list when it finishes. It stays null
     * when onAttach finds no default device, which is why every caller checks it first.
     */
    private CountDownTimer nextPmTimer;
    private MyTourGuide tourGuide;
    /**
     * Kept so that onDetach can remove exactly the listener instance that onAttach registered on
     * the device.
     */
    private Device.OnDeviceUpdate deviceUpdateListener;


    public DashboardFragment() {
    }

    /**
     * Replaces the adapter with the given configs while keeping the visible index, sets the
     * caption from the current item, shows how many services are due in a badge, and restarts the
     * rotation. A null or empty list becomes a single placeholder, so the list is never empty.
     */
    private void fillServiceSlideshow(ArrayList<PmConfig> remainings) {


        // This method is called from network callbacks that can arrive after the fragment has lost
        // its context, and the adapter, getString and getResources all need that context.
        if (getContext() != null) {

            TextView serviceCountTextView = view.findViewById(R.id.serviceCountTextView);
            if (remainings == null || remainings.size() == 0) {

                remainings = new ArrayList<>();
                // The placeholder has every threshold at zero, so it never counts as due, and its
                // empty key selects the generic reminder caption.
                remainings.add(new PmConfig(0, 0, 0, 0, 0, ""));
            }

            // Keep only the first config for each service key
            ListIterator<PmConfig> it = remainings.listIterator();
            List<String> mylist = new ArrayList<>();
            while (it.hasNext()) {
                PmConfig pmx = it.next();
                if (!mylist.contains(pmx.getPmkey())) {
                    mylist.add(pmx.getPmkey());
                } else {
                    // Removing through the iterator rather than through the list keeps the
                    // traversal valid. For example, keys A, B, A, C leave A, B, C, and the first A
                    // is the one kept.
                    it.remove();
                }

            }

            ServiceAdapter myadapter = new ServiceAdapter(remainings, getContext());

            // The visible index is saved before the adapter is swapped, so a refresh does not jump
            // back to the first item. Taking the max with 0 keeps a negative position out of get.
            // If the new list is shorter, the index is clamped to the last item; for example,
            // index 3 with a new list of 2 items becomes 1.
            int lastpos = Math.max(spinner.getFirstVisiblePosition(), 0);
            if (lastpos >= remainings.size()) {
                lastpos = remainings.size() - 1;
            }
            spinner.setAdapter(myadapter);
            spinner.setSelection(lastpos);
            PmConfig pmx = remainings.get(lastpos);

            if (!pmx.getPmkey().isEmpty()) {
                // The key is used as the name of a string resource. getIdentifier returns 0 when
                // no such resource exists, and getString then throws, so each non-empty key must
                // match a string resource name.
                serviceNameTextView.setText(getString(getResources().getIdentifier(pmx.getPmkey(), "string", getContext().getPackageName())));
            } else {
                serviceNameTextView.setText(Utility.getTrans(R.string.service_reminder));
            }

            int servicecount = 0;
            for (PmConfig pm : remainings) {


                // remtime is divided by 86400 and floored, and remodometer is divided by 1000 and
                // ceiled. For example, remtime 90000 gives 1 (not due), remtime 3600 gives 0 (due)
                // and remtime -3600 gives -1. remodometer 1 gives 1 (not due), while 0 or less is
                // due.
                long remdays = (long) Math.floor((pm.getRemtime()) / (24.0D * 3600));
                long rem = (long) Math.ceil(pm.getRemodometer() / 1000.0D);


                // Each check counts only when its threshold is enabled, meaning greater than 0.
                // The two checks are or-ed, so a config whose time and distance have both run out
                // still adds just 1.
                if ((pm.getTimethreshold() > 0 && remdays <= 0) || (pm.getOdometerthreshold() > 0 && rem <= 0))
                    servicecount += 1;

            }

            if (servicecount > 0) {
                serviceCountTextView.setText(String.valueOf(servicecount));
                serviceCountTextView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the layout, so the caption
                // does not shift when the count appears.
                serviceCountTextView.setVisibility(View.INVISIBLE);
            }


            // Restarting here makes the next automatic rotation wait a full 10 s after each
            // refresh of the list.
            if (nextPmTimer != null) {
                nextPmTimer.cancel();
                nextPmTimer.start();
            }

        }

    }

    /**
     * Binds every view field and installs the click and scroll listeners. onCreateView calls it
     * first, because showDeviceInfo, goOnline and goOffline all use these fields.
     */
    private void initViews(ViewGroup rootview) {

        powerOffImageView = rootview.findViewById(R.id.powerOffImageView);
        powerOffLayout = rootview.findViewById(R.id.powerOffLayout);
        powerOnImageView = rootview.findViewById(R.id.powerOnImageView);
        powerOnLayout = rootview.findViewById(R.id.powerOnLayout);
        carImageView = rootview.findViewById(R.id.carImageView);
        carAvatarLayout = rootview.findViewById(R.id.carAvatarLayout);
        batteryLayout = rootview.findViewById(R.id.batteryLayout);
        batteryTextView = rootview.findViewById(R.id.batteryTextView);

        speedTextView = rootview.findViewById(R.id.speed);
        lastupdateTextView = rootview.findViewById(R.id.time_txt);
        networkSearchTextView = rootview.findViewById(R.id.networkSearchTextView);

        deviceNameTextView = rootview.findViewById(R.id.device_name);
        drawView = rootview.findViewById(R.id.battery_fill);
        serviceNameTextView = rootview.findViewById(R.id.serviceNameTextView);


        logoTextView = rootview.findViewById(R.id.logo);
        logoTextView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.federation));
        logoTextView.setText(Cache.ENNAME);
        // Names of 6 or more characters shrink the logo to 20 minus half the length, using integer
        // division: 6 characters give 17 dip and 9 give 16. Shorter names keep the size set in the
        // layout.
        if (Cache.ENNAME.length() >= 6) {
            logoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (20 - (Cache.ENNAME.length() / 2)));
        }
        gsmImageView = rootview.findViewById(R.id.gsmlevel);
        gpsImageView = rootview.findViewById(R.id.gpslevel);
        overspeedImageView = rootview.findViewById(R.id.overspeed);
        geofenceImageView = rootview.findViewById(R.id.geofence);
        locationTab = getActivity().findViewById(R.id.mapTab);
        spinner = rootview.findViewById(R.id.service_list);


        speedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Fetches the device's daily speed series and shows it as a chart, or shows a
                // no-data toast when the series is empty. Codes other than 200 are ignored. The
                // isAdded check stops a late reply from opening a dialog on a fragment that has
                // already left.
                Cache.api.getDailySpeed(Cache.getDefaultImei()).enqueue(new Callback<List<KeyValue>>() {
                    @Override
                    public void onResponse(Call<List<KeyValue>> call, Response<List<KeyValue>> response) {
                        if (isAdded()) {
                            if (response.code() == 200) {

                                if (response.body().size() > 0) {
                                    new ChartDialog().showDialog(getContext(), Utility.getTrans(R.string.speed_chart), Utility.getTrans(R.string.speed_kmh), response.body());
                                } else {
                                    MyToast.makeText(getContext(), Utility.getTrans(R.string.no_data), Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<KeyValue>> call, Throwable t) {
                        if (isAdded()) {
                            // A failed request only hides the progress layout; the user gets no
                            // message.
                            Utility.hideProgressLayout(getContext());

                        }
                    }

                });

            }
        });


        spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps are ignored while the tour is running. Otherwise, master users get the
                // services fragment and then the manage fragment pushed on the stack, so going
                // back passes through the services list.
                if (!MyTourGuide.getInstance((LaunchActivity) getContext(), false).isActive()) {

                    if (Cache.isMaster()) {
                        ((LaunchActivity) getContext()).onTabClicked(R.id.servicesTab);
                        FragmentHelper.getInstance(getContext()).addToStack(Cache.getServicesFragment());
                        FragmentHelper.getInstance(getContext()).addToStack(ManageServicesFragment.getInstance());

                    } else {
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.need_pm_master), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });


        spinner.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {


                // Runs only once scrolling has settled. If the first child's hidden top is at
                // least as large as its visible bottom, the list moves to the next item. For
                // example, an item 100 px tall with top -60 and bottom 40 moves to the next item,
                // while top -30 and bottom 70 stays on the current one.
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    View start = spinner.getChildAt(0);
                    if(start!=null){
                    // Snap to the nearest whole item
                    if (Math.abs(start.getTop()) >= Math.abs(start.getBottom())) {
                        spinner.smoothScrollToPosition(spinner.getFirstVisiblePosition() + 1);
                    } else {
                        spinner.smoothScrollToPosition(spinner.getFirstVisiblePosition());
                    }


                    // The caption is set the same way fillServiceSlideshow sets it, from the item
                    // at the first visible position.
                    ServiceAdapter adapter = ((ServiceAdapter) spinner.getAdapter());
                    PmConfig pmx = adapter.getItem(spinner.getFirstVisiblePosition());

                    if (!pmx.getPmkey().isEmpty()) {
                        serviceNameTextView.setText(getString(getResources().getIdentifier(pmx.getPmkey(), "string", getContext().getPackageName())));
                    } else {
                        serviceNameTextView.setText(Utility.getTrans(R.string.service_reminder));
                    }


                    // A manual scroll restarts the rotation countdown, so the automatic advance
                    // never follows right after the user has moved the list.
                    nextPmTimer.cancel();
                    nextPmTimer.start();
                }

                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    /**
     * When online, queues the command through the REST API: a 204 reply shows a confirmation
     * toast, a 400 reply has its error body parsed, and any other code is ignored. When offline,
     * the same command string goes to the SMS confirmation dialog instead.
     */
    private void sendCommand(String cmd) {
        if (Cache.isInternetAccess) {
            Cache.api.addCommand(Cache.getDefaultImei(), cmd, "").enqueue(new Callback<Empty>() {
                @Override
                public void onResponse(Call<Empty> call, Response<Empty> response) {
                    if (response.code() == 204) {
                        MyToast.makeText(getContext(), Utility.getTrans(R.string.command_received), Toast.LENGTH_LONG).show();
                    } else if (response.code() == 400) {

                        {
                            try {
                                // An OkHttp body can be read only once, so its type and text are
                                // kept and a fresh body is built from them for the converter.
                                MediaType mediaType = response.errorBody().contentType();
                                String content = response.errorBody().string();

                                // The converter comes from the Retrofit instance in Cache, so the
                                // error body is mapped with the same converter setup that instance
                                // uses for its other responses.
                                Converter<ResponseBody, ir.selnora.selnora.core.model.Error> converter = Cache.retrofit.responseBodyConverter(ir.selnora.selnora.core.model.Error.class, new Annotation[0]);
                                ir.selnora.selnora.core.model.Error err = converter.convert(ResponseBody.create(mediaType, content));
                                if (err.getMessage().equals("NEED_AGREEMENT") && isAdded())
                                    showNeedAgreementDialog();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                }

                @Override
                public void onFailure(Call<Empty> call, Throwable t) {
                    Utility.hideProgressLayout(getContext());
                }

            });

        } else {
            showSMSDialog(cmd);
        }
    }

    /**
     * When the server reported disablePM and the device is online, the command is sent only after
     * a confirmation dialog. Both poweroff and forcepoweroff use the poweroff texts there. In
     * every other case the command is sent straight away.
     */
    private void showConfirmPowerStateDialog(final String state, boolean disablePM) {


        if (disablePM && Cache.isInternetAccess) {
            MyAlertDialog dialog = new MyAlertDialog(getContext());

            if (state.equals("poweron")) {
                dialog.setTitle(Utility.getTrans(R.string.recent_poweron_info));
                dialog.setMessage(Utility.getTrans(R.string.recent_poweron_confirm));
            } else {
                dialog.setTitle(Utility.getTrans(R.string.recent_poweroff_info));
                dialog.setMessage(Utility.getTrans(R.string.recent_poweroff_confirm));
            }

            dialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    sendCommand(state);
                }
            }).setNegativeButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            dialog.show();
        } else {
            sendCommand(state);
        }
    }

    /**
     * Renders one position onto the bound views, restarts the update timer and refreshes the time
     * label. Speed is shown only when distance and speed are both above 0; for example, distance 0
     * with speed 20 still shows stopped.
     */
    private void showDeviceInfo(Position position) {

        updateTimeLabel();
        if (timer != null) {
            timer.cancel();
            timer.start();
        }
        if (position.getDistance() > 0) {
            speedTextView.setText(position.getSpeed() > 0 ? position.getSpeed() + Utility.getTrans(R.string.kmh) : Utility.getTrans(R.string.stopped));
        } else {
            speedTextView.setText(Utility.getTrans(R.string.stopped));
        }
        // The fill is voltage divided by 15, capped at 1: 12.6 gives 0.84 and 16 gives 1. The
        // label swaps the dot for a slash, so 12.6 becomes 12/6.
        drawView.setProgress(Math.min(1f, position.getVoltage() / 15f));
        batteryTextView.setText(String.valueOf(position.getVoltage()).replace(".", "/"));


        // Door and engine flags count only when they equal 1, and they choose one of four car
        // images: door and lights, lights only, door only, or plain.
        boolean isOpen = position.getDoorstatus() == 1;
        boolean isOn = position.getEnginestatus() == 1;
        int carImage;
        if (isOpen && isOn) {
            carImage = R.drawable.car_door_light_on;
        } else if (!isOpen && isOn) {
            carImage = R.drawable.car_light_on;
        } else if (isOpen) {
            carImage = R.drawable.car_door;
        } else {
            carImage = R.drawable.car;
        }
        carImageView.setImageResource(carImage);

        // Any GSM value outside 1 to 5, including 0, leaves the previous icon unchanged; GPS
        // accepts 0 to 5 under the same rule.
        switch (position.getGsm()) {
            case 1:
                gsmImageView.setImageResource(R.drawable.gsm_1);
                break;
            case 2:
                gsmImageView.setImageResource(R.drawable.gsm_2);
                break;
            case 3:
                gsmImageView.setImageResource(R.drawable.gsm_3);
                break;
            case 4:
                gsmImageView.setImageResource(R.drawable.gsm_4);
                break;
            case 5:
                gsmImageView.setImageResource(R.drawable.gsm_5);
                break;

        }
        switch (position.getGps()) {
            case 0:
                gpsImageView.setImageResource(R.drawable.gps_0);
                break;
            case 1:
                gpsImageView.setImageResource(R.drawable.gps_1);
                break;
            case 2:
                gpsImageView.setImageResource(R.drawable.gps_2);
                break;
            case 3:
                gpsImageView.setImageResource(R.drawable.gps_3);
                break;
            case 4:
                gpsImageView.setImageResource(R.drawable.gps_4);
                break;
            case 5:
                gpsImageView.setImageResource(R.drawable.gps_5);
                break;
        }

        if (position.isOverspeed()) {
            overspeedImageView.setImageResource(R.drawable.overspeed_on);
        } else {
            overspeedImageView.setImageResource(R.drawable.overspeed_off);
        }

        if (position.isGeofence()) {
            geofenceImageView.setImageResource(R.drawable.geofence_on);
        } else {
            geofenceImageView.setImageResource(R.drawable.geofence_off);
        }
        // The service list is rebuilt from every position, so its due-count badge follows the
        // latest data.
        fillServiceSlideshow(position.getPmconfigs());


        // Each rendered position also reconnects the web socket if it is closed.
        if (!SocketController.getInstance().isOpen())
            SocketController.getInstance().connectWebSocket(getContext());

    }

    /**
     * This is the entry point for both power buttons. Offline, poweron goes to the SMS dialog, and
     * poweroff goes to the mode chooser with disablePM false, which reaches sendCommand and from
     * there SMS. Online, the server is asked first, and its Boolean reply becomes disablePM.
     */
    private void showFirstPowerDialog(final String state) {

        MyAlertDialog dialog = new MyAlertDialog(getContext());
        if (state.equals("poweroff"))
            dialog.setTitle(Utility.getTrans(R.string.poweroff_confirm));
        else
            dialog.setTitle(Utility.getTrans(R.string.poweron_confirm));

        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!Cache.isInternetAccess) {
                    if (state.equals("poweron"))
                        showSMSDialog(state);
                    else
                        showPowerOffDialog(false);

                } else {
                    Cache.api.checkPowerCommand(Cache.getDefaultImei(), state).enqueue(new Callback<Boolean>() {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                            // The next dialog needs the screen; a user who has left gets none.
                            if (!isAdded())
                                return;
                            if (response.code() == 200) {
                                if (state.equals("poweron"))
                                    showConfirmPowerStateDialog(state, response.body());
                                else
                                    showPowerOffDialog(response.body());
                            } else if (response.code() == 400) {

                                {
                                    try {
                                        MediaType mediaType = response.errorBody().contentType();
                                        String content = response.errorBody().string();

                                        Converter<ResponseBody, ir.selnora.selnora.core.model.Error> converter = Cache.retrofit.responseBodyConverter(ir.selnora.selnora.core.model.Error.class, new Annotation[0]);
                                        ir.selnora.selnora.core.model.Error err = converter.convert(ResponseBody.create(mediaType, content));
                                        // This response handler returns early when the fragment is
                                        // not added, so this dialog needs no isAdded check of its
                                        // own, unlike the one in sendCommand.
                                        if (err.getMessage().equals("NEED_AGREEMENT"))
                                            showNeedAgreementDialog();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                        }

                        @Override
                        public void onFailure(Call<Boolean> call, Throwable t) {
                            Utility.hideProgressLayout(getContext());
                        }
                    });

                }
            }
        }).setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        dialog.show();
    }

    /**
     * Agreeing opens an SMS intent built from the same title; any exception there is only printed.
     */
    private void showNeedAgreementDialog() {
        MyAlertDialog dialog = new MyAlertDialog(getContext());
        final String title = Utility.getTransWithParams(R.string.poweroff_obligation, Cache.FANAME);
        dialog.setTitle(title);
        dialog.setMessage(Utility.getTransWithParams(R.string.obligation_info, Utility.getDomainName()));
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    SMSProtocol.showSMSIntent(getContext(), title);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, Utility.getTrans(R.string.i_agree))
                .setNegativeButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }, Utility.getTrans(R.string.i_disagree));
        dialog.show();
    }

    /**
     * Lets the user choose the power-off mode. The positive button sends poweroff, the negative
     * sends forcepoweroff, and cancel sends nothing. disablePM is passed through unchanged to the
     * confirmation step.
     */
    private void showPowerOffDialog(final boolean disablePM) {
        MyAlertDialog dialog = new MyAlertDialog(getContext());
        dialog.setTitle(Utility.getTrans(R.string.select_poweroff));
        dialog.setMessage(Utility.getTrans(R.string.poweroff_info));
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                showConfirmPowerStateDialog("poweroff", disablePM);

            }
        }, Utility.getTrans(R.string.low_speed))
                .setNegativeButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        showConfirmPowerStateDialog("forcepoweroff", disablePM);
                    }
                }, Utility.getTrans(R.string.on_demand))
                .setCancelButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
        dialog.show();
    }

    /**
     * Sends the state string as an SMS command built from the default device's serial and
     * Cache.SMS_NUMBER, so Cache.defaultDevice must be non-null when the button is pressed.
     */
    private void showSMSDialog(final String state) {
        MyAlertDialog dialog = new MyAlertDialog(getContext());
        dialog.setTitle(Utility.getTrans(R.string.send_sms_confirm));
        dialog.setMessage(Utility.getTransWithParams(R.string.send_sms_info, Utility.getDomainName()));
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    SMSProtocol.sendCommand(Cache.defaultDevice.getSerial(), state, Cache.SMS_NUMBER, getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        dialog.show();
    }

    /**
     * Online with a default device, fetches the last position. A 200 reply is stored, attached to
     * the device and rendered. Any other code, a failure, or being offline only rebuilds the
     * placeholder service list. Online with no device, nothing happens.
     */
    private void updateDashboard() {
        if (Cache.isInternetAccess) {
            if (Cache.defaultDevice != null) {

                Log.e("DashboardFragment", "getDeviceInfo");

                Cache.api.getLastPosition(Cache.getDefaultImei())
                        .enqueue(new Callback<Position>() {
                            @Override
                            public void onResponse(Call<Position> call, Response<Position> response) {

                                if (response.code() == 200) {

                                    // The IMEI is set before saving so the stored row is tied to
                                    // the default device.
                                    response.body().setImei(Cache.getDefaultImei());
                                    response.body().save();


                                    Cache.defaultDevice.setPosition(response.body());

                                    // The master flag is copied onto the device as the string
                                    // "true" or "false" and saved with it.
                                    Cache.defaultDevice.setIsmaster(response.body().ismaster()?"true":"false");
                                    Cache.defaultDevice.save();
                                    // This timestamp lets the time label's click handler skip
                                    // refreshes within a minute of the last update.
                                    Cache.lastPositionUpdate = System.currentTimeMillis();

                                    showDeviceInfo(response.body());

                                } else {
                                    fillServiceSlideshow(null);
                                }

                            }

                            @Override
                            public void onFailure(Call<Position> call, Throwable t) {
                                Utility.hideProgressLayout(getContext());
                                fillServiceSlideshow(null);
                            }

                        });

            }
        } else {
            fillServiceSlideshow(null);
        }
    }

    /**
     * Compares the fix time with the current time, both in seconds. An age up to 3600 is green, up
     * to 86400 yellow, and anything older red; for example, a fix two hours old gives 7200 and
     * shows yellow. Nothing changes when there is no device or position, or the fix time is 0.
     */
    public static void updateTimeLabel() {


        if (Cache.defaultDevice != null) {
            if (Cache.defaultDevice.getPosition() != null && Cache.defaultDevice.getPosition().getFixtime() != 0) {
                long duration = (new Date().getTime() / 1000) - Cache.defaultDevice.getPosition().getFixtime();

                if (duration <= 3600)
                    lastupdateTextView.setTextColor(Color.GREEN);
                else if (duration <= 86400)
                    lastupdateTextView.setTextColor(Color.YELLOW);
                else
                    lastupdateTextView.setTextColor(Color.RED);

                lastupdateTextView.setText(Utility.getTrans(R.string.car_state_in) + Utility.formatRelativeString(duration));
            }
        }
    }

    public void goOffline() {


        // Can be called before onCreateView has bound the views. logoTextView and
        // networkSearchTextView are bound together in initViews, so one null check covers both.
        if (logoTextView != null) {
            logoTextView.setAlpha(0.2f);
            networkSearchTextView.setVisibility(View.VISIBLE);
        }
    }

    public void goOnline() {

        if (logoTextView != null) {

            logoTextView.setAlpha(1f);
            networkSearchTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With no saved IMEI, the device picker is added with skipRefresh set, and the listener,
        // timers and tour are all skipped.
        Cache.exit = false;
        Cache.setDefaultImei(SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null));

        if (Cache.getDefaultImei() == null) {


            Fragment fragment = new SelectDeviceFragment();
            Bundle args = new Bundle();
            args.putBoolean("skipRefresh", true);
            fragment.setArguments(args);
            FragmentHelper.getInstance(getContext()).add(fragment);


        } else {


            // The device is reloaded from the database only when none is cached or the cached one
            // has a different IMEI; if several rows match, the first is used.
            if (Cache.defaultDevice == null || !Cache.getDefaultImei().equals(Cache.defaultDevice.getImei())) {

                List<Device> devices = SugarRecord.find(Device.class, "imei = ?", Cache.getDefaultImei());
                if (devices.size() > 0) {
                    Cache.defaultDevice = devices.get(0);
                    if (Cache.isInternetAccess) {
                        // Online, the stored position is cleared, so onCreateView does not render
                        // old data and waits for a fresh position instead.
                        Cache.defaultDevice.setPosition(null);

                    }
                } else {
                    Cache.defaultDevice = null;
                }
            }

            if (Cache.defaultDevice != null) {

                // The listener is registered and saved to the field in a single step. Name updates
                // go to the label, while position updates stamp the time and render through
                // showDeviceInfo.
                Cache.defaultDevice.setDeviceUpdateListener(deviceUpdateListener = new Device.OnDeviceUpdate() {


                    public void onDeviceNameUpdate(String name) {
                        deviceNameTextView.setText(name);
                    }


                    public void onPositionUpdate(Position position) {
                        Cache.lastPositionUpdate = System.currentTimeMillis();
                        showDeviceInfo(position);
                    }


                    public void onPowerStateUpdate(Boolean state) {

                    }

                    @Override
                    public void onProtectionModeUpdate(Boolean state) {

                    }
                });


                timer = Timer.getInstance(60000, 60000, context, Timer.TYPE_UPDATEDASHBOARD);


                timer.start();

                // Rotates the service list to the next item every 10 seconds
                nextPmTimer = new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        if ((spinner.getAdapter() != null) && (spinner.getAdapter().getCount() > 1)) {
                            if (spinner.getLastVisiblePosition() < (spinner.getAdapter().getCount() - 1))
                                spinner.smoothScrollToPositionFromTop(spinner.getFirstVisiblePosition() + 1, 0, 300);
                            else
                                spinner.smoothScrollToPosition(0);
                        }
                    }
                };


            }


            // The tour is started whenever the showtour preference is true or unset.
            if (SharedPreferenceHelper.getSharedPreferenceBoolean("showtour", true)) {
                tourGuide = MyTourGuide.getInstance(getActivity(), true);


                tourGuide.startTour();
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ((LaunchActivity) getActivity()).showTabLayout();
        view = (ViewGroup) inflater.inflate(R.layout.fragment_car, null);
        // The layout is forced to left-to-right so the dashboard keeps the same arrangement
        // whatever the device locale.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        initViews(view);

        // The logo's initial online state comes from the socket, and the cached device name and
        // position are then shown.
        if (SocketController.getInstance().isOpen())
            goOnline();
        else
            goOffline();

        if (Cache.defaultDevice != null) {
            deviceNameTextView.setText(Cache.defaultDevice.getName());
            if (Cache.defaultDevice.getPosition() != null) {
                showDeviceInfo(Cache.defaultDevice.getPosition());
            }
        }

        // A single variable is reused to attach click handlers to the power, battery and time
        // views in turn.
        View fragment_view = view.findViewById(R.id.powerOffImageView);

        fragment_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Power dialogs stay closed while the tour is running.
                if (!MyTourGuide.getInstance(getActivity(), false).isActive())
                    showFirstPowerDialog("poweroff");
            }
        });

        fragment_view = view.findViewById(R.id.powerOnImageView);
        fragment_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!MyTourGuide.getInstance(getActivity(), false).isActive())
                    showFirstPowerDialog("poweron");
            }
        });
        fragment_view = view.findViewById(R.id.batteryImageView);
        fragment_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MyTourGuide.getInstance(getActivity(), false).isActive()) {


                    // Follows the same pattern as the speed chart, but for the daily voltage
                    // series.
                    Cache.api.getDailyVoltage(Cache.getDefaultImei()).enqueue(new Callback<List<KeyValue>>() {
                        @Override
                        public void onResponse(Call<List<KeyValue>> call, Response<List<KeyValue>> response) {
                            if (isAdded()) {
                                if (response.code() == 200) {

                                    if (response.body().size() > 0) {
                                        new ChartDialog().showDialog(getContext(), Utility.getTrans(R.string.voltage_chart), Utility.getTrans(R.string.voltage_volt), response.body());
                                    } else {
                                        MyToast.makeText(getContext(), Utility.getTrans(R.string.no_data), Toast.LENGTH_LONG).show();
                                    }

                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<List<KeyValue>> call, Throwable t) {
                            if (isAdded()) {
                                Utility.hideProgressLayout(getContext());

                            }
                        }

                    });
                }
            }
        });


        fragment_view = view.findViewById(R.id.time_txt);
        fragment_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Refresh at most once per minute
                if (Cache.lastPositionUpdate <= (System.currentTimeMillis() - 60000))
                    updateDashboard();

            }
        });


        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Removes the listener so the device no longer calls into this fragment's views, and cancels
     * both timers.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (Cache.defaultDevice != null)
            Cache.defaultDevice.removeDeviceUpdateListener(deviceUpdateListener);

        if (timer != null)
            timer.cancel();

        if (nextPmTimer != null)
            nextPmTimer.cancel();
    }


    /**
     * Timers are stopped with the fragment and restarted in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();


        if (timer != null)
            timer.cancel();

        if (nextPmTimer != null)
            nextPmTimer.cancel();


    }


    @Override
    public void onStart() {
        super.onStart();

        ((LaunchActivity) getContext()).onTabClicked(R.id.dashboardTab);

        updateTimeLabel();
        if (timer != null)
            timer.start();

        if (nextPmTimer != null) {
            nextPmTimer.cancel();
            nextPmTimer.start();
        }

    }
}
