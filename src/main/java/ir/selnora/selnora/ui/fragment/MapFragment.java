/*
 * Drives one map screen with three tabs that share a single GoogleMap: a live view of the default
 * device's position, a history view that fetches a time range of positions and plays them back,
 * and a finder view that tracks the phone's own location and shows the distance or a route to the
 * device. onCreateView wires all three tabs, but the map itself arrives later through getMapAsync,
 * so the drawing helpers either check the map field for null or are reached only after it is set.
 * changeTab moves between tabs and undoes the markers, polylines and location updates of the tab
 * being left. Shared state lives in static Cache fields such as the device position, navigation
 * type, map style and speed thresholds, which the fragment both reads and writes. The fragment is
 * also the Retrofit callback for last-position requests and redraws the vehicle marker on success
 * or failure.
 */
package ir.selnora.selnora.ui.fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SMSProtocol;
import ir.selnora.selnora.core.ServiceGenerator;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Address;
import ir.selnora.selnora.core.model.Device;
import ir.selnora.selnora.core.model.Event;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.core.model.Positions;
import ir.selnora.selnora.core.model.Stop;
import ir.selnora.selnora.core.model.Stops;
import ir.selnora.selnora.core.model.Summary;
import ir.selnora.selnora.core.model.SummaryReport;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.component.Timer;
import ir.selnora.selnora.ui.dialog.HistoryDialog;
import ir.selnora.selnora.ui.dialog.MapEventsDialog;
import ir.selnora.selnora.ui.dialog.MyAlertDialog;
import ir.selnora.selnora.ui.dialog.SelectMapDialog;
import ir.selnora.selnora.ui.dialog.SelectNavigationDialog;
import ir.selnora.selnora.ui.dialog.ShowReportDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapFragment extends Fragment implements Callback<Position>{
    /**
     * Device marker on the live and finder tabs. While it is null, updateVehicleMarker creates a
     * new marker; otherwise it moves the existing one. removeAllMarkers sets it back to null
     * because map.clear() has already taken it off the map.
     */
    private Marker vehicle;
    /**
     * Static so the static updateTimeLabel can reach it without an instance;
     * initVehicleLocationTab assigns it each time a view is created.
     */
    private static TextView lastupdateTextView;
    private TextView nameTextView;
    /**
     * Kept so onDetach can unregister exactly the listener that was registered on
     * Cache.defaultDevice.
     */
    private Device.OnDeviceUpdate deviceUpdateListener;
    /**
     * Finder tab's line to the device, either straight or a decoded route; each redraw removes the
     * previous one first, so at most one is on the map.
     */
    private Polyline navigationPolyline;
    private TextView speedTextView;
    private TextView addressTextView;
    private MapView mapView;
    /**
     * View id of the selected tab button. changeTab reads it to know which tab is being left, and
     * the device listener and centre button read it to decide what to draw.
     */
    private int currentTab;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Values stored in Cache.navigationType; getRoute asks for walking directions only for the
     * walking value and driving directions for anything else.
     */
    public static final String drivingNavigation = "driving";
    public static final String walkingNavigation = "walking";
    public static final String noNavigation = "noNavigation";
    /**
     * Phone's latest fix from the finder's location callback. Null means no fix yet, and the first
     * fix after null fits both points into view.
     */
    private Location mLastKnownLocation;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Loaded in onAttach from preference keys built from the default IMEI, with fixed fallbacks.
     */
    private double defLat , defLon;
    /**
     * Values of Cache.defaultMap that updateMapStyle turns into a map type and style; any other
     * value leaves the map as it is.
     */
    public static final String DarkMap = "dark";
    public static final String LightMap = "light";
    public static final String StreetsMap = "streets";
    public static final String SatelliteStreetsMap = "satellite";
    private ViewGroup view;
    /**
     * True while history playback is stopped. The play runnable checks it before each step and
     * stops reposting itself once it is true.
     */
    private Boolean pauseMode = true;
    /**
     * Runs the playback steps.
     */
    private final Handler playHandler = new Handler();
    /**
     * Pulse halo marker and the endless animator that fades it. Both are created lazily and are
     * torn down together by removePulsatingEffect.
     */
    private Marker pulseMarker;
    private ValueAnimator lastPulseAnimator;
    private Timer timer;
    private GoogleMap map;
    /**
     * Length in metres of the first leg of the last directions result. showDistance uses it in
     * place of the straight-line distance when a navigation mode is set.
     */
    private long routeDistance;
    /**
     * Positions of the last successful history request; the seek bar, the play loop and
     * drawHistory all index into this list.
     */
    private List<Position> positions;
    /**
     * Stops and events cached for the current history range. Null tells the events dialog to fetch
     * them, and removeAllMarkers resets both so that a new range fetches again.
     */
    private List<Stop> stops;
    private List<Event> events = null;
    /**
     * Coloured segments of the history path, kept so that drawHistory can remove them before a
     * redraw.
     */
    private List<Polyline> historyPolylines = new ArrayList<>();
    /**
     * Bounds of every history position; the centre button refits the camera to them on the history
     * tab.
     */
    private LatLngBounds routeBounds;
    private SeekBar seekBar;
    private ImageView playImage;
    /**
     * Index into positions of the playback marker, shared by the seek bar and the play loop.
     */
    private int positionCounter;
    private int positionSize = 0;
    /**
     * Set through setGetGpsResult before the view is built. A non-empty value skips the offline
     * SMS prompt once and is then cleared.
     */
    private String getGpsResult = "";
    private Callback<Positions> positionsCallback;
    /**
     * Markers grouped by type string, so that one category can be removed without map.clear().
     * Only types that drawMarker treats as having a category are stored here.
     */
    private Map<String,List<Marker>> markers;
    /**
     * Active fused-location callback of the finder. Non-null means updates are running; tab
     * changes, the waiting dialog's cancel button and onDetach remove the updates and set it back
     * to null.
     */
    private LocationCallback mLocationCallback;


    /**
     * Sets all four info labels to the opposite of the name label's state. If the name label is
     * INVISIBLE, all four become VISIBLE; otherwise all four become INVISIBLE. It runs when a
     * marker without a snippet is tapped.
     */
    private void ToggleTextViewsVisibility () {
        Log.e("TAG", "ToggleTextViewsVisibility" );
        final int visibility = nameTextView.getVisibility();
        nameTextView.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
        speedTextView.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
        addressTextView.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
        lastupdateTextView.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Keeps a pulsing halo under the device while its engine status is 1. The animator is started
     * only when none exists. Its first frame adds the halo marker, and later frames set the alpha
     * from the 0..1 animated value. When the engine status is not 1 and an animator exists, the
     * halo is removed.
     */
    private void addPulsatingEffect(Position position) {
        final LatLng center = new LatLng(position.getLat(), position.getLon());
        // An existing halo follows each new position, even when no animator is started on this
        // call.
        if (pulseMarker != null) {
            pulseMarker.setPosition(center);
        }
        final boolean online = position.getEnginestatus() == 1;
        // Moving means a positive distance on the position; it selects the moving or stopped halo
        // icon.
        final boolean moving = position.getDistance() > 0;

        if (lastPulseAnimator == null && online) {
            lastPulseAnimator = valueAnimate(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (pulseMarker != null) {
                        pulseMarker.setAlpha((Float) valueAnimator.getAnimatedValue());

                        // The tag holds the moving flag that the current icon was drawn for. The
                        // listener compares it with the moving value captured when this animator
                        // was created, and swaps the icon only on a mismatch.
                        if (!pulseMarker.getTag().equals(moving)) {
                            BitmapDescriptor bd = moving ? BitmapDescriptorFactory.fromResource(R.drawable.pulse_moving) : BitmapDescriptorFactory.fromResource(R.drawable.pulse_stop);
                            pulseMarker.setIcon(bd);
                        }
                    } else {
                        BitmapDescriptor bd = moving ? BitmapDescriptorFactory.fromResource(R.drawable.pulse_moving) : BitmapDescriptorFactory.fromResource(R.drawable.pulse_stop);
                        // Created on the first animation frame rather than up front, and fully
                        // transparent at first, so the fade-in comes from the animator.
                        pulseMarker = map.addMarker(new MarkerOptions()
                                .position(center)
                                .anchor(0.5f, 0.5f)
                                .icon(bd)
                                .alpha(0f));
                        pulseMarker.setTag(moving);
                    }
                }
            });
        } else {
            if (lastPulseAnimator != null && !online) {
                removePulsatingEffect();
            }
        }
    }

    /**
     * Returns the initial bearing in degrees from the first point to the second, as computed by
     * Location.bearingTo. The value is measured east of true north, so a point due east gives
     * about 90.
     */
    private float angleFromCoordinate(double lat1, double long1, double lat2,
                                      double long2) {

        Location lastLocation = new Location("");
        lastLocation.setLatitude(lat2);
        lastLocation.setLongitude(long2);

        Location currentLocation = new Location("");
        currentLocation.setLatitude(lat1);
        currentLocation.setLongitude(long1);

        return currentLocation.bearingTo(lastLocation);
    }

    /**
     * Pans with the default animation and keeps the current zoom; it does nothing before the map
     * is ready.
     */
    private void animateMapCamera(double latitude, double longitude) {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }
    }

    /**
     * Same pan with an explicit duration in ms. Playback uses 100 for seek drags and 400 for play
     * steps, which matches the 400 ms repost interval of the play loop.
     */
    private void animateMapCameraQuick(double latitude, double longitude, int duration) {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)), duration, null);
        }
    }

    /**
     * Moves the highlight to the tapped tab and undoes the state of the tab being left; a tap on
     * the current tab does nothing. The old button's transition is reset and its label turns
     * green, while the new button transitions over 200 ms with a white label. currentTab is
     * updated only at the end, so the switch still sees the tab being left.
     */
    private void changeTab(View v) {
        if(currentTab != v.getId()){
            ((TransitionDrawable) view.findViewById(currentTab).getBackground()).resetTransition();
            ((TextView) ((ViewGroup) view.findViewById(currentTab)).getChildAt(1)).setTextColor(Color.parseColor("#5dff04"));
            ((TransitionDrawable) v.getBackground()).startTransition(200);
            ((TextView) ((ViewGroup) v).getChildAt(1)).setTextColor(Color.WHITE);

            switch (v.getId()){
                // Live tab. Coming from history, the history drawing is cleared and the vehicle
                // marker is redrawn at zoom 15. Coming from the finder, the markers stay and only
                // the navigation state is undone.
                case R.id.vehicleLocationTab:

                    if(currentTab != R.id.vehicleFinderTab){
                        pauseMode = true;
                        view.findViewById(R.id.selectEvents).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.showReport).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.seekLayout).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.centerMap).setVisibility(View.VISIBLE);
                        removeAllMarkers();
                        if(Cache.devicePosition() != null ) {
                            animateMapCamera(Cache.devicePosition().getLat(), Cache.devicePosition().getLon(), 15);
                            updateVehicleMarker(Cache.devicePosition());
                        }
                    }else {
                        view.findViewById(R.id.selectNavigation).setVisibility(View.INVISIBLE);
                        // Stops the phone's location updates and hides the blue dot once the
                        // finder is left, so no further callbacks arrive.
                        if (mLocationCallback != null) {
                            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                            mLocationCallback = null;
                            mLastKnownLocation = null;
                            map.setMyLocationEnabled(false);
                        }
                        // Resetting the mode makes the next finder session start with a straight
                        // line.
                        Cache.navigationType = noNavigation;
                        // The polyline removal is wrapped so that an exception there does not stop
                        // the label and camera update that follow.
                        try {
                            if (navigationPolyline != null) {
                                navigationPolyline.remove();
                            }
                        }catch (Exception e){ }

                        if(Cache.devicePosition() != null) {
                            updateTextViews(Cache.devicePosition());
                            animateMapCamera(Cache.devicePosition().getLat(), Cache.devicePosition().getLon(), 15);
                        }
                    }
                    break;
                // History tab. Finder updates stop, the info labels hide and the map is cleared;
                // showHistory's callback draws the new route later.
                case R.id.vehicleHistoryTab:
                    if (mLocationCallback != null) {
                        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                        mLocationCallback = null;
                        map.setMyLocationEnabled(false);
                        mLastKnownLocation = null;
                    }
                    nameTextView.setVisibility(View.INVISIBLE);
                    speedTextView.setVisibility(View.INVISIBLE);
                    addressTextView.setVisibility(View.INVISIBLE);
                    lastupdateTextView.setVisibility(View.INVISIBLE);
                    if(currentTab == R.id.vehicleFinderTab) {
                        view.findViewById(R.id.selectNavigation).setVisibility(View.INVISIBLE);
                        Cache.navigationType = noNavigation;
                    }
                    view.findViewById(R.id.selectEvents).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.showReport).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.centerMap).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.seekLayout).setVisibility(View.INVISIBLE);
                    removeAllMarkers();
                    break;
                // Finder tab: the navigation picker appears. Coming from history, the history
                // drawing is replaced by the vehicle marker; coming from the live tab, the marker
                // already shown is kept.
                case R.id.vehicleFinderTab:
                    view.findViewById(R.id.selectNavigation).setVisibility(View.VISIBLE);
                    if(currentTab == R.id.vehicleHistoryTab){
                        pauseMode = true;
                        removeAllMarkers();
                        if(Cache.devicePosition() != null ) {
                            updateVehicleMarker(Cache.devicePosition());
                        }
                        view.findViewById(R.id.selectEvents).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.showReport).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.seekLayout).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.centerMap).setVisibility(View.VISIBLE);
                    }
                    break;
            }
            currentTab = v.getId();
        }
    }

    /**
     * Offers to request the position by SMS when Cache reports no internet access; with access it
     * does nothing. The positive button sends the getgps command for the default device's serial
     * to Cache.SMS_NUMBER and logs any exception. The negative button only closes the dialog.
     */
    private void checkInternetConnection() {
        if (!Cache.isInternetAccess) {
            MyAlertDialog OfflineDialog = new MyAlertDialog(getContext());
            OfflineDialog.setTitle(Utility.getTrans(R.string.gps_use_sms));
            OfflineDialog.setMessage(Utility.getTransWithParams(R.string.send_sms_info, Utility.getDomainName()));
            OfflineDialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        SMSProtocol.sendCommand(Cache.defaultDevice.getSerial(), "getgps", Cache.SMS_NUMBER, getContext());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
                    .setNegativeButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            })
                    .show();
        }
    }

    /**
     * Redraws a marker for each fetched event whose type is in Cache.selectedEvents, after
     * removing every event category first. The first snippet line is the string resource named by
     * the lower-cased event type, looked up at run time, so each selectable type needs a string
     * resource of that name.
     */
    private void drawEvents() {
        removeEvents();
        for(Event event : events){
            if(Cache.selectedEvents.contains(event.getType())) {
                String snippet = getContext().getString(getResources().getIdentifier(event.getType().toLowerCase(),"string", getContext().getPackageName())) + "\n" + Utility.getTrans(R.string.time) + Utility.formatDateTime(Utility.LONG_DATETIME, event.getTime());

                switch (event.getType()){
                    // Trip ends also list the stopped and moving durations, the speeds truncated
                    // to whole km/h and the distance. The attributes must parse as numbers. A
                    // distance under 1000 is shown in metres, otherwise in km; for example, 2500
                    // becomes 2.5 km.
                    case "tripEnd":
                        snippet += "\n" + Utility.getTrans(R.string.stopped_time) + Utility.formatDuration(event.getAttribute("stoppedduration"));
                        snippet += "\n" + Utility.getTrans(R.string.moving_time) + Utility.formatDuration(event.getAttribute("movingduration"));
                        snippet += "\n" + Utility.getTrans(R.string.max_speed)  + (int) Double.parseDouble(event.getAttribute("maxspeed")) + Utility.getTrans(R.string.kmh);
                        snippet += "\n" + Utility.getTrans(R.string.average_speed) + (int) Double.parseDouble(event.getAttribute("avgspeed")) + Utility.getTrans(R.string.kmh);
                        int dist = (int) Double.parseDouble(event.getAttribute("distance"));
                        if (dist < 1000){
                            snippet += "\n" + Utility.getTrans(R.string.distance_gone) + dist + Utility.getTrans(R.string.meter);
                        } else {
                            snippet += "\n" + Utility.getTrans(R.string.distance_gone) + (dist / 1000.0) + Utility.getTrans(R.string.kilometer);
                        }
                        break;
                }
                drawMarker(new LatLng(event.getLatitude(), event.getLongitude()), event.getType(), snippet);
            }
        }
    }

    /**
     * Draws the path as runs of equal speed colour rather than one polyline per segment. A speed
     * below yellowThreshold gets index 0 (green), below redThreshold index 1 (orange), otherwise 2
     * (red). A run is emitted in the previous colour when the colour changes or at the last point.
     * Example with thresholds 80/110 and speeds 50, 60, 90, 95: at i=2 points 0..2 go out green,
     * and at the end points 2..3 go out orange.
     */
    private void drawHistory(List<Position> positions, int yellowThreshold, int redThreshold) {
        // Old segments are removed first, so a threshold change replaces the path instead of
        // stacking a second one on it.
        if (historyPolylines.size() > 0) {
            for (Polyline polyline : historyPolylines) {
                polyline.remove();
            }
            historyPolylines.clear();
        }
        // An empty list draws nothing. A single position is emitted at i=0 as a one-point
        // polyline.
        LatLng[] historyLatLng = new LatLng[positions.size()];

        // This starting value is always replaced at i=0 by the first position's colour.
        int previousColorIndex = 1;
        int cursorStartPosition = 0;

        for (int i = 0; i < positions.size(); i++) {
            Position position = positions.get(i);
            historyLatLng[i] = new LatLng(position.getLat(), position.getLon());

            int currentColorIndex = position.getSpeed() < yellowThreshold ? 0 : position.getSpeed() < redThreshold ? 1 : 2;

            if (i == 0) {
                previousColorIndex = currentColorIndex;
            }

            if ((i == positions.size() - 1) || (currentColorIndex != previousColorIndex)) {
                PolylineOptions polylineOptions = new PolylineOptions()
                        .add(Arrays.copyOfRange(historyLatLng, cursorStartPosition, i + 1))
                        .color(previousColorIndex == 0 ? Color.parseColor("#AA00FF00") : previousColorIndex == 1 ? Color.parseColor("#AAFFA500") : Color.parseColor("#AAFF0000"))
                        .width(10.0f);
                historyPolylines.add(map.addPolyline(polylineOptions));
                cursorStartPosition = i; // we want one position overlapping to get a continuous line
                previousColorIndex = currentColorIndex;
            }
        }
    }

    /**
     * Adds a marker with an icon chosen by type and returns it. An anchor y of 1 puts the icon's
     * bottom edge on the point, as for pins, while 0.5 centres the icon. The type must be one of
     * the listed cases for an icon to be set. start, end and sleep markers are not stored in
     * markers, so only map.clear() removes them; all other types are grouped for removeMarkers.
     */
    private Marker drawMarker(LatLng point, String type, String snippet) {
        int image = 0; float anchor = 1; boolean hasCategory = true;
        switch (type){
            case "end" :
                image = R.drawable.end_pin; hasCategory = false;
                break;
            case "start" :
                image = R.drawable.start_pin; hasCategory = false;
                break;
            case "stops" :
                image = R.drawable.stop_pin; anchor = 0.5f;
                break;
            case "sleep":
                image = R.drawable.vehicle_sleep; anchor = 0.5f; hasCategory = false;
                break;
            case "deviceOverspeedOn" :
                image = R.drawable.overspeed_start;
                break;
            case "deviceOverspeedOff" :
                image = R.drawable.overspeed_end;
                break;
            case "idlingEnd" :
                image = R.drawable.idling;
                break;
            case "acceleration" :
            case "braking" :
            case "cornering" :
                image = R.drawable.greendriving;
                break;
            case "geofenceEnter" :
                image = R.drawable.geofence_enter;
                break;
            case "geofenceExit" :
                image = R.drawable.geofence_exit;
                break;
            case "tripStart" :
                image = R.drawable.trip_start;
                break;
            case "tripEnd" :
                image = R.drawable.trip_end;
                break;
            case "alarmBurgularOn" :
                image = R.drawable.burgularalarm;
                break;
        }
        BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(image);
        Marker marker = map.addMarker(new MarkerOptions()
                .position(point)
                .anchor(0.5f ,anchor)
                .snippet(snippet)
                .icon(bd));
        if (hasCategory) {
            if (markers == null) {
                markers = new HashMap<>();
            }
            if (!markers.containsKey(type)) {
                markers.put(type, new ArrayList<>());
            }
            markers.get(type).add(marker);
        }
        return marker;
    }

    /**
     * Replaces the stop markers with one per cached stop. The duration is shown as h:m:s without
     * zero padding; for example, 3725 s gives 1:2:5.
     */
    private void drawStops() {
        removeMarkers("stops");
        for(Stop stop : stops){
            String snippet = Utility.getTrans(R.string.starttime) + ": " + Utility.formatDateTime(Utility.SHORT_DATETIME, stop.getStarttime());
            int stopTime = stop.getStoppedduration();
            snippet += "\n" + Utility.getTrans(R.string.stopped_duration) + stopTime / 3600 + ":" + ((stopTime % 3600) / 60) + ":" + (stopTime % 60);
            drawMarker(new LatLng(stop.getLatitude(), stop.getLongitude()),"stops" , snippet);
        }
    }

    /**
     * Replaces the navigation line with a straight two-point line from the phone's last fix to the
     * device's cached position. It reads mLastKnownLocation without a check, so callers reach it
     * only after a fix has arrived or from the picker.
     */
    private void drawStraightRoute(){
        if(Cache.devicePosition() != null){
            LatLng[] points = new LatLng[2];

            points[0] = new LatLng( mLastKnownLocation.getLatitude(),mLastKnownLocation.getLongitude());
            points[1] = new LatLng( Cache.devicePosition().getLat(),Cache.devicePosition().getLon());
            if (navigationPolyline != null) {
                navigationPolyline.remove();
            }
            navigationPolyline = map.addPolyline(new PolylineOptions()
                                                .add(points)
                                                .color(Color.parseColor("#AA0000FF"))
                                                .width(10.0f));
        }
    }

    /**
     * Info text for the playback marker: fix time, the word for stopped when speed is exactly 0 or
     * else the speed in km/h, then the voltage.
     */
    private String generateHistorySnippet(Position position) {
        String snippet = Utility.getTrans(R.string.time) + Utility.formatDateTime(Utility.LONG_DATETIME, position.getFixtime()) + "\n";
        snippet += (position.getSpeed() == 0 ? Utility.getTrans(R.string.stopped) : Utility.getTrans(R.string.speed) + position.getSpeed() + Utility.getTrans(R.string.kmh)) + "\n";
        snippet += Utility.getTrans(R.string.voltage) + ": " + position.getVoltage() + Utility.getTrans(R.string.volt);
        return snippet;
    }

    /**
     * Asks for a walking or driving route from the phone's last fix to the device's cached
     * position. The request goes through a GeoApiContext limited to 3 queries per second with
     * 1-second connect, read and write timeouts. The blocking await runs in DirectionResultTask,
     * off the UI thread.
     */
    private void getRoute() {
        Position position = Cache.devicePosition();
        ((LaunchActivity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LaunchActivity)getContext()).showProgressLayout();
            }
        });
        if (position != null) {
            double startLatitude = mLastKnownLocation.getLatitude();
            double startLongitude = mLastKnownLocation.getLongitude();
            double endLatitude = position.getLat();
            double endLongitude = position.getLon();
            GeoApiContext geoApiContext = new GeoApiContext.Builder()
                    .queryRateLimit(3)
                    .apiKey(System.getProperty("selnora.mapskey", "YOUR_GOOGLE_MAPS_API_KEY"))
                    .baseUrlOverride(System.getProperty("selnora.directions", ServiceGenerator.getServerAddress().replaceAll("/$", "")))
                    .connectTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .writeTimeout(1, TimeUnit.SECONDS)
                    .build();

            DirectionsApiRequest directionsApiRequest =
                    DirectionsApi.newRequest(geoApiContext)
                            .mode(Cache.navigationType.equals(walkingNavigation) ? TravelMode.WALKING : TravelMode.DRIVING)
                            .origin(new com.google.maps.model.LatLng(startLatitude, startLongitude))
                            .destination(new com.google.maps.model.LatLng(endLatitude, endLongitude));

            new DirectionResultTask().execute(directionsApiRequest);
        }
    }

    /**
     * Wires the finder tab and the navigation picker. Tapping the tab checks that a GPS or network
     * provider is enabled; if so, it shows a waiting dialog, connects a GoogleApiClient and, once
     * connected and with fine-location permission, requests fused updates every second at high
     * accuracy. The tab switches only when the first fix arrives, inside the location callback. If
     * no provider is enabled, the user is offered the location settings.
     */
    private void initVehicleFinder() {
        view.findViewById(R.id.vehicleFinderTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                // Each tap starts with no navigation mode, so the first fixes draw a straight
                // line.
                Cache.navigationType = noNavigation;
                boolean gps_enabled = false;
                boolean network_enabled = false;
                // isProviderEnabled can throw; both flags then stay false and the settings prompt
                // is shown.
                try {
                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
                if (gps_enabled || network_enabled) {

                    final MyAlertDialog dialog = new MyAlertDialog(getContext());
                    dialog.setTitle(Utility.getTrans(R.string.wait_for_gps));
                    dialog.setNegativeButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancelling before or after a fix stops the updates. The tab switch
                            // itself happens only inside the callback, so a cancel before the
                            // first fix leaves the tab unchanged.
                            if (mLocationCallback != null) {
                                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                                mLocationCallback = null;
                                mLastKnownLocation = null;
                                map.setMyLocationEnabled(false);
                            }

                        }
                    },Utility.getTrans(R.string.surrend));
                    dialog.show();

                    // The client of an earlier tap is let go before a new one connects.
                    if (mGoogleApiClient != null)
                        mGoogleApiClient.disconnect();
                    mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(@Nullable Bundle bundle) {
                                    LocationRequest mLocationRequest = new LocationRequest();
                                    mLocationRequest.setInterval(1000);
                                    mLocationRequest.setFastestInterval(1000);
                                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                    // getContext() is null if the fragment detached before the
                                    // client connected. Without the permission, no updates are
                                    // requested and the waiting dialog stays open until the user
                                    // cancels it.
                                    if(getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                                        // A session started by an earlier tap is replaced, not
                                        // left running.
                                        if (mLocationCallback != null)
                                            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                                        mLocationCallback = new LocationCallback() {

                                            @Override
                                            public void onLocationResult(LocationResult locationResult) {
                                                // Each fix enables the blue dot and dismisses the
                                                // waiting dialog. changeTab runs on every fix but
                                                // acts only on the first, because currentTab already
                                                // holds the finder id after that.
                                                map.setMyLocationEnabled(true);
                                                // Taken before the field is overwritten, so the
                                                // camera is fitted to phone and device only once per
                                                // session.
                                                boolean firstLocation = mLastKnownLocation == null;

                                                mLastKnownLocation = locationResult.getLastLocation();

                                                dialog.dismiss();
                                                changeTab(v);
                                                if(firstLocation){
                                                    showFinderTabMarkers();
                                                }
                                                showDistance();
                                                // With a route mode selected, the route line is left
                                                // alone; only the straight line follows each new
                                                // fix.
                                                if (Cache.navigationType.isEmpty() || Cache.navigationType.equals(noNavigation)) {
                                                    drawStraightRoute ();
                                                }
                                            }
                                        };
                                        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int i) { }
                            }).build();
                    mGoogleApiClient.connect();
                } else {
                    MyAlertDialog OfflineDialog = new MyAlertDialog(getContext());
                    OfflineDialog.setTitle(Utility.getTrans(R.string.gps_is_off));
                    OfflineDialog.setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent onGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getContext().startActivity(onGPS);
                        }
                    })
                            .setNegativeButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // do nothing
                        }
                    })
                            .show();
                }
            }
        });

        // Picker for the finder. Choosing no navigation redraws the straight line and the distance
        // locally, while walking or driving needs internet and fetches a route. Picking the mode
        // already in effect only closes the dialog.
        view.findViewById(R.id.selectNavigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SelectNavigationDialog dialog = new SelectNavigationDialog();
                dialog.showDialog(getActivity());
                dialog.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!Cache.navigationType.equals(dialog.getnavType())) {
                            switch (dialog.getnavType()) {
                                case noNavigation:
                                    Cache.navigationType = dialog.getnavType();
                                    drawStraightRoute();
                                    showDistance();
                                    break;
                                default:
                                    if (Cache.isInternetAccess) {
                                        // The mode is stored only when a request will be made, so
                                        // offline the previous mode stays in effect.
                                        Cache.navigationType = dialog.getnavType();
                                        getRoute();
                                    } else {
                                        MyToast.makeText(getContext(), Utility.getTrans(R.string.internet_needed), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                            }
                        }
                        dialog.dismissDialog();
                    }
                });
            }
        });
    }

    /**
     * Opens the history dialog on each tap. The range is rejected with a toast, and the dialog
     * stays open, when start is after end or when the span exceeds 691200 seconds, which is eight
     * days; otherwise the dialog closes and showHistory runs.
     */
    private void initVehicleHistoryTab() {
        seekBar = view.findViewById(R.id.positionsSeekBar);
        playImage = view.findViewById(R.id.playImage);
        view.findViewById(R.id.vehicleHistoryTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final HistoryDialog dialog = new HistoryDialog();
                dialog.showDialog(getActivity());
                dialog.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // changeTab runs before the range is checked, so the map is already
                        // switched to the history state when a toast rejects the range.
                        changeTab(v);
                        Log.e("Start_time",String.valueOf(Utility.getTimeInSeconds(dialog.getStartTime())));
                        Log.e("End_time",String.valueOf(Utility.getTimeInSeconds(dialog.getEndTime())));
                        if(Utility.getTimeInSeconds(dialog.getStartTime()) > Utility.getTimeInSeconds(dialog.getEndTime())){
                            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_time), Toast.LENGTH_LONG).show();
                        }else if((Utility.getTimeInSeconds(dialog.getEndTime()) - Utility.getTimeInSeconds(dialog.getStartTime()))>691200){
                            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_date_range), Toast.LENGTH_LONG).show();
                        }else {
                            dialog.dismissDialog();
                            showHistory(dialog.getStartTime(),dialog.getEndTime());
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the map in one call and drops the references to what it removed, so later code
     * creates new markers and polylines instead of updating stale ones. Cached stops and events
     * are dropped too, so the next history range fetches them again. The pulse halo and its
     * animator are stopped as well.
     */
    private void removeAllMarkers() {
        stops = null;
        events = null;
        navigationPolyline = null;
        historyPolylines.clear();
        vehicle =null;
        if(map != null) {
            map.clear();
        }
        removePulsatingEffect();
    }

    /**
     * Removes every event category that drawMarker tracks, and leaves stops and the untracked
     * start, end and playback markers in place.
     */
    private void removeEvents(){
        removeMarkers("alarmBurgularOn");
        removeMarkers("deviceOverspeedOn");
        removeMarkers("deviceOverspeedOff");
        removeMarkers("geofenceEnter");
        removeMarkers("geofenceExit");
        removeMarkers("idlingEnd");
        removeMarkers("tripStart");
        removeMarkers("tripEnd");
        removeMarkers("acceleration");
        removeMarkers("braking");
        removeMarkers("cornering");

    }

    /**
     * Does nothing before any marker was stored or for an unknown type. The list is emptied but
     * its key is kept, so later markers of that type are added to the same list.
     */
    private void removeMarkers(String type) {
        if (markers != null && markers.containsKey(type)) {
            for (Marker marker : markers.get(type)) {
                marker.remove();
            }
            markers.get(type).clear();
        }
    }

    /**
     * Cancels the animator before removing the marker, so no further frame runs against the
     * removed halo.
     */
    private void removePulsatingEffect() {
        if (lastPulseAnimator != null) {
            lastPulseAnimator.cancel();
            lastPulseAnimator = null;
        }

        if (pulseMarker != null) {
            pulseMarker.remove();
            pulseMarker = null;
        }
    }

    /**
     * Writes the phone-to-device distance into the name label and needs both a fix and a device
     * position. With no navigation mode, it uses the straight-line distance; otherwise it uses the
     * route length from the last directions result. From 1000 m upward the label shows km to one
     * decimal: 2345 m gives round(23.45)=23, which becomes 2.3 km. Above 15 m it shows whole
     * metres, and at 15 m or less the text for near.
     */
    private void showDistance() {


        Location end = new Location("");
        Position lastDevicePosition = Cache.devicePosition();
        if(lastDevicePosition != null && mLastKnownLocation != null){
            end.setLatitude( lastDevicePosition.getLat());
            end.setLongitude(lastDevicePosition.getLon());
            double distance;
            // The mode is compared with == against the constant, that is, by reference rather than
            // by string content.
            if (Cache.navigationType == noNavigation) {
                distance = mLastKnownLocation.distanceTo(end);
            } else {
                distance = routeDistance;
            }
            // A blank device name falls back to the generic vehicle string.
            String carName =  Cache.defaultDevice.getName();
            if (carName.isEmpty())
                carName = Utility.getTrans(R.string.vehicle);
            if (distance >= 1000) {
                nameTextView.setText(Utility.getTrans(R.string.your_distance) + carName + ": " + (double) Math.round(distance / 100) / 10 + Utility.getTrans(R.string.kilometer));
            } else if (distance > 15) {
                nameTextView.setText(Utility.getTrans(R.string.your_distance) + carName + ": " + Math.round(distance) + Utility.getTrans(R.string.meter));
            } else {
                nameTextView.setText(Utility.getTrans(R.string.near) + carName);
            }
        }

    }

    /**
     * Fits the camera to the phone's fix and the device with 100 px padding; it does nothing if
     * either is missing.
     */
    private void showFinderTabMarkers() {
        Position lastDevicePosition = Cache.devicePosition();
        if(mLastKnownLocation != null && lastDevicePosition != null) {
            double startLatitude = mLastKnownLocation.getLatitude();
            double startLongitude = mLastKnownLocation.getLongitude();
            double endLatitude = lastDevicePosition.getLat();
            double endLongitude = lastDevicePosition.getLon();
            LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(startLatitude, startLongitude)).include(new LatLng(endLatitude, endLongitude)).build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        }
    }

    /**
     * Fetches the positions between the two times, in seconds. On HTTP 200 it redraws the history
     * tab: start and end pins, a camera fit, and the coloured path, plus a playback marker with
     * seek bar and play button when there are at least two positions. The report and events
     * buttons are wired here because their requests reuse the same range. Any exception inside the
     * response handler is caught and ignored, leaving whatever was drawn up to that point.
     */
    private void showHistory(final Calendar startTime, final Calendar endTime){
        pauseMode = true;
        Cache.api.getPositions(Cache.getDefaultImei(),Utility.getTimeInSeconds(startTime), Utility.getTimeInSeconds(endTime)).enqueue(positionsCallback = new Callback<Positions>() {
            @Override
            public void onResponse(Call<Positions> call, Response<Positions> response) {
                try {
                    if(response.code() == 200){
                        positionSize = response.body().getPositions().size();
                        // The map is cleared for an empty result too, so a range without data
                        // leaves an empty map and the no-path toast.
                        removeAllMarkers();
                        if (positionSize > 0) {
                            view.findViewById(R.id.selectEvents).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.showReport).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.centerMap).setVisibility(View.VISIBLE);

                            positions = response.body().getPositions();
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            for(int i = 0; i< positions.size(); i++){
                                builder.include(new LatLng(positions.get(i).getLat(),positions.get(i).getLon()));
                            }
                            final Position begin = positions.get(0);
                            final LatLng beginPoint = new LatLng(begin.getLat(), begin.getLon());
                            drawMarker(beginPoint,"start", Utility.getTrans(R.string.begin_path));
                            // The end pin is added only when there are at least two positions, so
                            // a single position shows just the start pin.
                            if (positions.size() > 1) {
                                final Position end = positions.get(positions.size() - 1);
                                final LatLng endPoint = new LatLng(end.getLat(), end.getLon());
                                drawMarker(endPoint,"end",Utility.getTrans(R.string.end_path));
                            }
                            routeBounds = builder.build();
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, 100));
                            if (positions.size() > 1) {
                                // The playback marker uses the sleep icon and starts at the first
                                // position. The seek bar and play listeners below capture it and
                                // move it.
                                final Marker marker = drawMarker(beginPoint,"sleep",generateHistorySnippet(begin));

                                positionCounter = 0;
                                playImage.setImageResource(R.drawable.start);
                                seekBar.setMax(positions.size()-1);
                                seekBar.setProgress(0);
                                view.findViewById(R.id.seekLayout).setVisibility(View.VISIBLE);
                                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int i, boolean j) {
                                        if(j){
                                            positionCounter = i;
                                            Position p = positions.get(positionCounter);
                                            animateMapCameraQuick(p.getLat(),p.getLon(),100);
                                            marker.setPosition(new LatLng(p.getLat(), p.getLon()));
                                            marker.setSnippet(generateHistorySnippet(p));
                                            // Calling showInfoWindow again refreshes an open
                                            // window with the new snippet; closed windows stay
                                            // closed.
                                            if(marker.isInfoWindowShown()){
                                                marker.showInfoWindow();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                        // Touching the seek bar while playing switches to paused,
                                        // and the pending play step then stops.
                                        if(!pauseMode){
                                            playImage.setImageResource(R.drawable.start);
                                            pauseMode = true;
                                        }
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {

                                    }
                                });

                                view.findViewById(R.id.playImage).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // Pressing play at the last position rewinds to the first.
                                        if (pauseMode) {
                                            if(positionCounter == positions.size()-1){
                                                positionCounter =0;
                                            }
                                            playImage.setImageResource(R.drawable.pause);
                                            pauseMode = false;
                                            // One loop at a time: a step still pending from
                                            // before a quick pause is dropped.
                                            playHandler.removeCallbacksAndMessages(null);
                                            // Each run advances one position and reposts itself
                                            // every 400 ms while not paused. At the last position
                                            // the run switches to paused but still posts once
                                            // more, and that final run sees pauseMode set and ends
                                            // without reposting.
                                            playHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(!pauseMode){
                                                        if(positions.size()-1 > positionCounter)
                                                        {
                                                            positionCounter++;
                                                            Position p = positions.get(positionCounter);
                                                            animateMapCameraQuick(p.getLat(),p.getLon(),400);
                                                            marker.setPosition(new LatLng(p.getLat(), p.getLon()));
                                                            seekBar.setProgress(positionCounter);
                                                            marker.setSnippet(generateHistorySnippet(p));
                                                            if(marker.isInfoWindowShown()){
                                                                marker.showInfoWindow();
                                                            }
                                                        }else {
                                                            playImage.setImageResource(R.drawable.start);
                                                            pauseMode = true;
                                                        }
                                                        playHandler.postDelayed(this , 400);
                                                    }
                                                }
                                            });
                                        } else {
                                            playImage.setImageResource(R.drawable.start);
                                            pauseMode = true;
                                        }
                                    }
                                });
                            }
                            // The path is drawn after the markers and camera fit, using the
                            // thresholds currently held in Cache.
                            drawHistory(positions, Cache.yellowSpeedThreshold, Cache.redSpeedThreshold);

                            // Requests a summary for the same range with the argument 1 and shows
                            // only the first entry. The distance is divided by 1000 for km, and
                            // the durations are shown as unpadded h:m:s like the stops.
                            view.findViewById(R.id.showReport).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Cache.api.getSummaryReport(Cache.getDefaultImei(),Utility.getTimeInSeconds(startTime), Utility.getTimeInSeconds(endTime),1).enqueue(new Callback<SummaryReport>() {
                                        @Override
                                        public void onResponse(Call<SummaryReport> call, Response<SummaryReport> response) {
                                            // isAdded guards against a response that arrives after
                                            // the fragment has detached, since getActivity() would
                                            // then be unusable for the dialog.
                                            if(response.code() == 200 && response.body().getSummary().size() > 0  && isAdded()){
                                                Summary summary = response.body().getSummary().get(0);
                                                String descString = Utility.getTrans(R.string.distance_gone) + summary.getDistance() / 1000.0 + Utility.getTrans(R.string.kilometer);
                                                int movingTime = summary.getMovingduration();
                                                descString += "\n" + Utility.getTrans(R.string.moving_time) + (movingTime / 3600) + ":" + ((movingTime % 3600) / 60) + ":" + (movingTime % 60);
                                                int stopTime = summary.getStoppedduration();
                                                descString += "\n" + Utility.getTrans(R.string.stopped_time) + (stopTime / 3600) + ":" + ((stopTime % 3600) / 60) + ":" + (stopTime % 60);
                                                descString += "\n" + Utility.getTrans(R.string.max_speed) + summary.getMaxspeed() + Utility.getTrans(R.string.kmh);
                                                descString += "\n" + Utility.getTrans(R.string.average_speed) + summary.getAvgspeed() + Utility.getTrans(R.string.kmh);
                                                descString += "\n" + Utility.getTrans(R.string.fuel_usage) + summary.getFuelusage() + Utility.getTrans(R.string.lit);
                                                ShowReportDialog myDialog = new ShowReportDialog();
                                                myDialog.showDialog(getActivity(),descString);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<SummaryReport> call, Throwable t) {
                                            if(isAdded()){
                                                Utility.hideProgressLayout(getContext());
                                            }
                                        }
                                    });
                                }
                            });

                            // On confirm, changed thresholds are saved to Cache and preferences
                            // and the path is recoloured. Stops and events are then shown or
                            // removed according to the selection, each fetched at most once per
                            // range and redrawn from cache afterwards.
                            view.findViewById(R.id.selectEvents).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final MapEventsDialog dialog = new MapEventsDialog();
                                    dialog.setOnClickListner(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if(dialog.getLeftValue() != Cache.yellowSpeedThreshold || dialog.getRightValue() != Cache.redSpeedThreshold){
                                                Cache.yellowSpeedThreshold =  dialog.getLeftValue();
                                                Cache.redSpeedThreshold = dialog.getRightValue();
                                                SharedPreferenceHelper.setSharedPreferenceInt("yellowspeedthreshold",Cache.yellowSpeedThreshold);
                                                SharedPreferenceHelper.setSharedPreferenceInt("redspeedthreshold",Cache.redSpeedThreshold);
                                                drawHistory(positions, Cache.yellowSpeedThreshold, Cache.redSpeedThreshold);
                                            }

                                            // i is 1 when stops is selected, so
                                            // selectedEvents.size() <= i means that nothing
                                            // besides stops is selected, and all event markers are
                                            // removed.
                                            int i = 0;
                                            if(Cache.selectedEvents.contains("stops")){
                                                i++;
                                                if (stops == null) {
                                                    // The stops are requested once for the range;
                                                    // keeping the result in stops lets later toggles
                                                    // redraw without another request.
                                                    Cache.api.getStopsReport(Cache.getDefaultImei(), Utility.getTimeInSeconds(startTime), Utility.getTimeInSeconds(endTime), 0, Integer.MAX_VALUE,
                                                            false, false, "starttime", "asc", Integer.MAX_VALUE, 0).enqueue(new Callback<Stops>() {
                                                        @Override
                                                        public void onResponse(Call<Stops> call, Response<Stops> response) {
                                                            if(response.code() == 200){
                                                                stops = response.body().getStops();
                                                                drawStops();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<Stops> call, Throwable t) {

                                                        }
                                                    });
                                                }else{
                                                    drawStops();
                                                }
                                            }else{
                                                removeMarkers("stops");
                                            }

                                            if(Cache.selectedEvents.isEmpty() || Cache.selectedEvents.size() <= i) {
                                                removeEvents();
                                            } else {
                                                if(events == null){
                                                    // On HTTP 200 the events are cached and drawn; a
                                                    // failure leaves events null, so the next confirm
                                                    // tries again.
                                                    Cache.api.getEvents(Cache.getDefaultImei(),Utility.getTimeInSeconds(startTime),Utility.getTimeInSeconds(endTime)).enqueue(new Callback<List <Event>>() {
                                                        @Override
                                                        public void onResponse(Call<List <Event>> call, Response<List <Event>> response) {
                                                            if(response.code() == 200){
                                                                events = response.body();
                                                                drawEvents();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<List <Event>> call, Throwable t) {
                                                        }
                                                    });
                                                }else{
                                                 drawEvents();
                                                }
                                            }
                                            dialog.dismissDialog();
                                        }
                                    });
                                    dialog.showDialog(getActivity());
                                }
                            });
                        } else {
                            MyToast.makeText(getActivity(), Utility.getTrans(R.string.no_path), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Call<Positions> call, Throwable t) {
                // Hides the progress layout when the positions request fails; the map keeps its
                // current drawing.
                Utility.hideProgressLayout(getContext());
            }
        });
    }

    /**
     * Fills the speed, last-update, name and address labels from a position. Speed is shown only
     * when the distance is positive and the speed is above 0; otherwise the label shows the text
     * for stopped.
     */
    private void updateTextViews(Position position) {

        if (position.getDistance() > 0) {
            speedTextView.setText(position.getSpeed() > 0 ? position.getSpeed() + Utility.getTrans(R.string.kmh) : Utility.getTrans(R.string.stopped));
        } else {
            speedTextView.setText(Utility.getTrans(R.string.stopped));
        }
        // Fix age in seconds, compared against the position's fixtime. Green is within 1 hour (3600
        // s), yellow within 1 day (86400 s), red beyond that.
        long diffInSeconds = (new Date().getTime()) / 1000 - position.getFixtime();
        if (diffInSeconds <= 3600) {
            lastupdateTextView.setTextColor(Color.GREEN);
        } else if (diffInSeconds <= 86400) {
            lastupdateTextView.setTextColor(Color.YELLOW);
        } else {
            lastupdateTextView.setTextColor(Color.RED);
        }
        lastupdateTextView.setText(Utility.getTrans(R.string.car_state_in) + Utility.formatRelativeString(diffInSeconds));
        // Cancels and starts the timer from initVehicleLocationTab again on each update.
        if(timer != null){
            timer.cancel();
            timer.start();
        }

        nameTextView.setText(Cache.defaultDevice.getName());

        // Without a stored address, the label becomes an underlined prompt. Tapping it removes its
        // own listener first, so repeated taps send no extra requests, then fetches the address by
        // position id and saves it on the position.
        if(position.getAddress() == null || position.getAddress().isEmpty()){
            final String text = Utility.getTrans(R.string.click_to_locate);
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new UnderlineSpan(), 0, text.length(), 0);
            addressTextView.setText(ss);
            addressTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    addressTextView.setOnClickListener(null);
                    Cache.api.getAddress(position.getPositionid()).enqueue(new Callback<Address>() {
                        @Override
                        public void onResponse(Call<Address> call, Response<Address> response) {
                            addressTextView.setTextColor(Color.WHITE);
                            if(response.code() == 200){
                                position.setAddress(response.body().getAddress());
                                position.save();
                                addressTextView.setText(Utility.getTrans(R.string.location) + response.body().getAddress());
                            } else {
                                addressTextView.setText(Utility.getTrans(R.string.location_unknown));
                            }
                        }

                        @Override
                        public void onFailure(Call<Address> call, Throwable t) {
                            Utility.hideProgressLayout(getContext());
                        }
                    });
                }
            });
        } else {
            addressTextView.setText(Utility.getTrans(R.string.location) + position.getAddress());
        }
    }

    /**
     * Static refresh of the last-update label from Cache alone, using the same colour rules as
     * updateTextViews. It returns early when there is no device, no position or a fix time of 0.
     * onStart calls it.
     */
    public static void updateTimeLabel(){
        if(Cache.defaultDevice == null || Cache.devicePosition() == null || Cache.devicePosition().getFixtime() == 0){
            return;
        }
        long diffInSeconds = (new Date().getTime()) / 1000 - Cache.devicePosition().getFixtime();
        if (diffInSeconds <= 3600) {
            lastupdateTextView.setTextColor(Color.GREEN);
        } else if (diffInSeconds <= 86400) {
            lastupdateTextView.setTextColor(Color.YELLOW);
        } else {
            lastupdateTextView.setTextColor(Color.RED);
        }
        lastupdateTextView.setText(Utility.getTrans(R.string.car_state_in) + Utility.formatRelativeString(diffInSeconds));
    }

    /**
     * Picks one of six icons from the age of the fix and whether the device counts as moving.
     * Under an hour it uses the plain icons, under 12 hours (43200 s) the _o icons, and otherwise
     * the _r icons. Moving means a course above 0 or engine status 1. The marker is created once
     * and then moved, rotated to the course and re-iconed. The method also refreshes the labels
     * and does nothing before the map is ready.
     */
    private void updateVehicleMarker(Position position) {
        Log.e("TAG", "updateVehicleMarker" );
        if (map != null) {
            long diffInSeconds = (new Date().getTime()) / 1000 - position.getFixtime();
            boolean movingState = position.getCourse() > 0 || position.getEnginestatus() == 1;

            BitmapDescriptor bd;
            if (diffInSeconds < 3600) {
                if (movingState) {
                    bd = BitmapDescriptorFactory.fromResource(R.drawable.vehicle);
                } else {
                    bd = BitmapDescriptorFactory.fromResource(R.drawable.vehicle_sleep);
                }
            } else if (diffInSeconds < 3600 * 12) {
                if (movingState) {
                    bd = BitmapDescriptorFactory.fromResource(R.drawable.vehicle_o);
                } else {
                    bd = BitmapDescriptorFactory.fromResource(R.drawable.vehicle_sleep_o);
                }
            } else {
                if (movingState) {
                    bd = BitmapDescriptorFactory.fromResource(R.drawable.vehicle_r);
                } else {
                    bd = BitmapDescriptorFactory.fromResource(R.drawable.vehicle_sleep_r);
                }
            }
            if(vehicle == null){
                vehicle = map.addMarker(new MarkerOptions()
                        .position(new LatLng(position.getLat(), position.getLon()))
                        .anchor(0.5f, 0.5f)
                        .zIndex(1)
                        .rotation(position.getCourse())
                        .icon(bd));
            }else{
                vehicle.setPosition(new LatLng(position.getLat(),position.getLon()));
                vehicle.setRotation(position.getCourse());
                vehicle.setIcon(bd);
            }
            updateTextViews(position);
        }
    }

    /**
     * Sets up the live tab and the shared parts: the MapView, the async map setup, an initial
     * position fetch, the device listener, the centre and style buttons, the timer and the label
     * views. The map arrives later in onMapReady, so the listener and buttons check it for null.
     * The labels are looked up near the end, which relies on the map, listener and network
     * callbacks arriving after this method returns.
     */
    public void initVehicleLocationTab(Bundle savedInstanceState){
        mapView = view.findViewById(R.id.mapView);
        // The MapView needs its lifecycle forwarded; the overrides below pass on onStart,
        // onResume, onPause, onStop, onDestroy, onLowMemory and onSaveInstanceState.
        mapView.onCreate(savedInstanceState);

        // The offline prompt is skipped once when a GPS result was handed in, and that result is
        // then cleared.
        if(getGpsResult.isEmpty()){
            checkInternetConnection();
        }else{
            getGpsResult = "";
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);

                // The fused client is created only when the map is ready; the finder's location
                // requests go through it.
                mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());

                // An empty stored style falls back to streets before the style is applied.
                if (Cache.defaultMap.isEmpty()) {
                    Cache.defaultMap = StreetsMap;
                }
                updateMapStyle();
                map.setMinZoomPreference(5);

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(final Marker marker) {
                        // Markers without a snippet, such as the vehicle and pulse markers, toggle
                        // the info labels and consume the tap. Markers with a snippet return
                        // false, so the map opens their info window.
                        if (marker.getSnippet() == null) {
                            ToggleTextViewsVisibility();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                // getInfoWindow returns null to keep the default frame, and getInfoContents
                // supplies a grey TextView holding the whole snippet, including its
                // newline-separated lines.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        LinearLayout info = new LinearLayout(getContext());
                        info.setOrientation(LinearLayout.VERTICAL);
                        TextView snippet = new TextView(getContext());
                        snippet.setTextColor(Color.GRAY);
                        snippet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        snippet.setPadding(10, 10, 10, 10);
                        snippet.setText(marker.getSnippet());
                        info.addView(snippet);
                        return info;
                    }
                });

                if (Cache.devicePosition() != null) {
                    animateMapCamera(Cache.devicePosition().getLat(), Cache.devicePosition().getLon(), 15);
                    updateVehicleMarker(Cache.devicePosition());
                }
            }
        });

        // An initial position is requested only when none is cached and internet access is
        // reported; the fragment itself handles the response.
        if(Cache.devicePosition() == null && Cache.isInternetAccess) {
            Cache.api.getLastPosition(Cache.getDefaultImei()).enqueue(this);
        }

        if (Cache.defaultDevice != null ) {
            Cache.defaultDevice.setDeviceUpdateListener(deviceUpdateListener = new Device.OnDeviceUpdate() {

                @Override
                public void onDeviceNameUpdate(String name) {
                }

                // The live tab follows the device with the camera. The finder tab moves only the
                // marker and, without a route, refreshes the straight-line distance. Updates on
                // the history tab change nothing on the map.
                @Override
                public void onPositionUpdate(Position position) {
                    Cache.lastPositionUpdate = System.currentTimeMillis();
                    if(map != null) {
                        if(currentTab == R.id.vehicleLocationTab) {
                            animateMapCamera(position.getLat(), position.getLon());
                            updateVehicleMarker(position);
                        } else if ((currentTab == R.id.vehicleFinderTab)) {
                            updateVehicleMarker(position);
                            if (Cache.navigationType == noNavigation)
                                showDistance();
                        }
                    }
                }


                @Override
                public void onPowerStateUpdate(Boolean state) {
                }

                @Override
                public void onProtectionModeUpdate(Boolean state) {
                }
            });
        }

        view.findViewById(R.id.vehicleLocationTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTab(view);
            }
        });

        view.findViewById(R.id.centerMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(map != null){
                    // routeBounds is set by showHistory when a range with positions is loaded.
                    if(currentTab == R.id.vehicleHistoryTab){
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, 100));
                    }else if (currentTab == R.id.vehicleFinderTab && mLastKnownLocation != null && Cache.devicePosition() != null) {
                        showFinderTabMarkers();
                    } else {
                        // A position updated within the last 60000 ms is used as is; otherwise a
                        // fresh one is requested and onResponse centres on it.
                        if (Cache.devicePosition() != null && Cache.lastPositionUpdate > (System.currentTimeMillis() - 60000L)) {
                            animateMapCamera(Cache.devicePosition().getLat(), Cache.devicePosition().getLon());
                        } else {
                            Cache.api.getLastPosition(Cache.getDefaultImei()).enqueue(MapFragment.this);
                        }
                    }
                }
            }
        });

        view.findViewById(R.id.selectMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(map != null) {
                    final SelectMapDialog dialog = new SelectMapDialog();
                    dialog.showDialog(getActivity());
                    dialog.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!Cache.defaultMap.equals(dialog.getMapType())) {
                                Cache.defaultMap = dialog.getMapType();
                                updateMapStyle();
                            }
                            dialog.dismissDialog();
                        }
                    });
                }
            }
        });
        // Started here, restarted in onStart and updateTextViews, and cancelled in onPause and
        // onDetach.
        timer = Timer.getInstance(60000,60000,getContext(),Timer.TYPE_UPDATEMAP);
        timer.start();
        nameTextView = view.findViewById(R.id.nameTextView);
        speedTextView = view.findViewById(R.id.speedTextView);
        lastupdateTextView = view.findViewById(R.id.lastupdateTextView);
        addressTextView = view.findViewById(R.id.addressTextView);

        ((TransitionDrawable) view.findViewById(R.id.vehicleLocationTab).getBackground()).startTransition(200);
        ((TextView)((ViewGroup)view.findViewById(R.id.vehicleLocationTab)).getChildAt(1)).setTextColor(Color.WHITE);

        // Set last, so changeTab compares later taps against the live tab.
        currentTab = R.id.vehicleLocationTab;
    }

    /**
     * Loads the preferences before the view exists. The defaults are thresholds of 80 and 110 and
     * an empty map style, which onMapReady turns into streets.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        defLat = SharedPreferenceHelper.getSharedPreferenceDouble(Cache.getDefaultImei() + "latitude", 32.064342);
        defLon = SharedPreferenceHelper.getSharedPreferenceDouble(Cache.getDefaultImei() + "longitude", 54.253031);
        Cache.yellowSpeedThreshold = SharedPreferenceHelper.getSharedPreferenceInt("yellowspeedthreshold", 80);
        Cache.redSpeedThreshold = SharedPreferenceHelper.getSharedPreferenceInt("redspeedthreshold", 110);
        Cache.defaultMap = SharedPreferenceHelper.getSharedPreferenceString("defaultmap", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e("Mapfragment", "onCreateView: " );
        // Forced to left-to-right layout whatever the locale.
        view = (ViewGroup) inflater.inflate(R.layout.fragment_map,null);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // The live tab is set up first because it assigns the label views and currentTab that the
        // other tabs use.
        initVehicleLocationTab(savedInstanceState);
        initVehicleHistoryTab();
        initVehicleFinder();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards destruction to the MapView, as its lifecycle requires.
        mapView.onDestroy();
    }

    /**
     * Unregisters the device listener, stops the timer and the location updates, clears the map,
     * and saves the device's last position and the map style under the keys that onAttach reads.
     * The style is saved only together with a position.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (Cache.defaultDevice != null)
            Cache.defaultDevice.removeDeviceUpdateListener(deviceUpdateListener);
        pauseMode = true;
        if(timer != null) {
            timer.cancel();
        }
        if(map != null) {
            if (mLocationCallback != null) {
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                mLocationCallback = null;
                mLastKnownLocation = null;
            }
        }
        removeAllMarkers();
        if ((Cache.defaultDevice != null) && (Cache.defaultDevice.getPosition()!=null)) {
            SharedPreferenceHelper.setSharedPreferenceDouble(Cache.getDefaultImei() + "latitude", Cache.defaultDevice.getPosition().getLat());
            SharedPreferenceHelper.setSharedPreferenceDouble(Cache.getDefaultImei() + "longitude", Cache.defaultDevice.getPosition().getLon());
            SharedPreferenceHelper.setSharedPreferenceString("defaultmap", Cache.defaultMap);
        }
        Cache.navigationType = noNavigation;
    }

    /**
     * A failed last-position request falls back to the cached position, if any.
     */
    @Override
    public void onFailure(Call<Position> call, Throwable t) {
        Utility.hideProgressLayout(getContext());
        if (Cache.devicePosition() != null) {
            animateMapCamera(Cache.devicePosition().getLat(), Cache.devicePosition().getLon());
            updateVehicleMarker(Cache.devicePosition());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if(timer != null){
            timer.cancel();
        }
    }

    /**
     * A 200 body is stamped with the default IMEI, saved and set on the device before anything is
     * drawn. A latitude of exactly 0.0 counts as no position, so nothing is drawn.
     */
    @Override
    public void onResponse(Call<Position> call, Response<Position> response) {
        if (response.code() == 200) {
            Position position = response.body();
            if (position != null) {
                Cache.lastPositionUpdate = System.currentTimeMillis();
                position.setImei(Cache.getDefaultImei());
                position.save();
                Cache.defaultDevice.setPosition(position);
                Cache.defaultDevice.save();
            }
        }

        if (Cache.devicePosition() != null && Cache.devicePosition().getLat()!= 0.0) {
            animateMapCamera(Cache.devicePosition().getLat(), Cache.devicePosition().getLon());
            updateVehicleMarker(Cache.devicePosition());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        updateTimeLabel();
        if(timer != null){
            timer.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * Must be called before onCreateView for the value to affect the offline prompt.
     */
    public void setGetGpsResult(String getGpsResult) {
        this.getGpsResult = getGpsResult;
    }

    /**
     * Dark and light use normal tiles with a raw style resource. Streets clears any style, and
     * satellite clears it and switches to hybrid tiles. The map must already be set.
     */
    public void updateMapStyle() {
        switch (Cache.defaultMap) {
            case DarkMap:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle_dark));
                break;
            case LightMap:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle_light));
                break;
            case StreetsMap:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setMapStyle(null);
                break;
            case SatelliteStreetsMap:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                map.setMapStyle(null);
                break;
        }
    }

    /**
     * After a 500 ms delay, runs a 0 to 1 float animation of 1000 ms that repeats forever in
     * reverse, so the value goes 0, 1, 0 every 2 seconds until cancelled.
     */
    protected ValueAnimator valueAnimate(ValueAnimator.AnimatorUpdateListener updateListener) {
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(1000);
        va.addUpdateListener(updateListener);
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setRepeatMode(ValueAnimator.REVERSE);
        va.setStartDelay(500);
        va.start();
        return va;
    }

    // Jumps the camera without animation to the given point and zoom level
    private void animateMapCamera(double latitude, double longitude, int zoom) {
        // This overload with a zoom is used by the tab switches and onMapReady with zoom 15; the
        // two-argument version keeps the current zoom.
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        }
    }

    /**
     * Runs one directions request off the UI thread. doInBackground returns null on any error, and
     * onPostExecute treats that like an empty result: it draws nothing but still hides the
     * progress layout.
     */
    private class DirectionResultTask extends AsyncTask<DirectionsApiRequest , Void, DirectionsResult> {

        @Override
        protected DirectionsResult doInBackground(DirectionsApiRequest... directionsApiRequests) {
            DirectionsResult directionsResult = null;
            try {
                directionsResult = directionsApiRequests[0].await();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return directionsResult;
        }

        @Override
        protected void onPostExecute(DirectionsResult directionsResult) {
            super.onPostExecute(directionsResult);
            // The user may have left the map meanwhile: only the progress layout is hidden then.
            if (!isAdded()) {
                Utility.hideProgressLayout(Cache.context);
                return;
            }
            if (directionsResult != null) {
                if (directionsResult.routes != null && directionsResult.routes.length > 0) {
                    // Only the first route and its first leg are used: the decoded overview path
                    // becomes the line, and the leg's length becomes routeDistance.
                    List<LatLng> poli = PolyUtil.decode(directionsResult.routes[0].overviewPolyline.getEncodedPath());
                    routeDistance = directionsResult.routes[0].legs[0].distance.inMeters;

                    if (navigationPolyline != null) {
                        navigationPolyline.remove();
                    }
                    navigationPolyline = map.addPolyline(new PolylineOptions().addAll(poli)
                            .color(Color.parseColor("#AA0000FF"))
                            .width(10.0f));

                    // Refreshes the label with the new route length.
                    showDistance();
                }
            }
            ((LaunchActivity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((LaunchActivity)getContext()).hideProgressLayout();
                }
            });
        }
    }
}
