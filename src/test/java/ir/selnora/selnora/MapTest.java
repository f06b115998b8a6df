/*
 * Exercises the map tab: live tracking of the vehicle marker, the address lookup, position
 * requests by SMS when offline, centring and map style, route history with playback, the report,
 * stop markers and speed colours, the range rules and date pickers, and the vehicle finder with
 * its routes. onMap is the common start: it goes live, pushes two reports, waits until the 40 km/h
 * position is in Cache and opens the map. Markers are found by icon resource id on the GoogleMap
 * that map() takes from the MapView. Phone location fixes are injected through the LocationManager
 * shadow, and SMS answers are fed back as new intents to the activity.
 */
package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.ui.LaunchActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

/** The map tab. */
public class MapTest extends AppTestCase {
    /**
     * Latitude of the last report; every report adds 0.001, so it always holds the vehicle's
     * newest latitude, which the tests compare with markers and the camera.
     */
    private double lat = 35.7;

    private void onMap() throws Exception {
        live();
        report(0);
        report(40);
        // the map opens on the pushed position, not on one it asks for itself
        waitFor(() -> Cache.devicePosition() != null && Cache.devicePosition().getSpeed() == 40);
        click(main, R.id.mapTab);
        waitFor(() -> vehicle() != null);
    }

    private void report(int speed) {
        lat += 0.001;
        // The engine flag follows the speed: 1 when moving, 0 at rest; the voltage stays 12.5.
        server.report(imei, lat, 51.4, speed, 90, 12.5f, 0, speed > 0 ? 1 : 0);
    }

    /**
     * getMapAsync fills the one-slot array from its callback; idling the main looper runs that
     * callback before the array is read.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Returns the first marker whose icon was made from the given resource, or null; markers
     * without an icon are skipped.
     */
    private Marker marker(int icon) {
        for (Marker m : map().getMarkers())
            if (m.getIcon() != null && m.getIcon().getResourceId() == icon)
                return m;
        return null;
    }

    private Marker vehicle() {
        return marker(R.drawable.vehicle);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * A down and an up at the same point and time make one tap at view coordinates; idling
     * afterwards runs its handling.
     */
    private void tap(MapView view, float[] at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveTrackingFollowsTheVehicle() throws Exception {
        onMap();
        Marker car = vehicle();
        // The report's course of 90 becomes the marker's rotation.
        assertEquals(90f, car.getRotation(), 0.01);
        assertEquals(lat, car.getPosition().latitude, 1e-9);
        assertEquals("Vehicle 12345678", text(R.id.nameTextView));
        assertEquals("40 km/h", text(R.id.speedTextView));
        report(55);
        waitFor(() -> vehicle().getPosition().latitude == lat);
        // The camera follows, moving to the new position together with the marker.
        assertEquals(lat, map().getCameraTarget().latitude, 1e-9);
        assertEquals("55 km/h", text(R.id.speedTextView));
        // tapping the vehicle toggles its texts
        int before = main.findViewById(R.id.nameTextView).getVisibility();
        MapView view = main.findViewById(R.id.mapView);
        // toScreen turns the marker's position into view pixels, so the tap lands on the vehicle.
        tap(view, view.toScreen(vehicle().getPosition()));
        assertNotEquals(before, main.findViewById(R.id.nameTextView).getVisibility());
    }

    @Test
    public void addressIsLookedUpOnce() throws Exception {
        onMap();
        assertEquals("Tap to find the address", text(R.id.addressTextView));
        click(main, R.id.addressTextView);
        // Formatting with the US locale keeps the decimal point a dot; substring(10) drops the 10
        // characters of "Location: ", leaving the text that is stored as the address.
        String expected = String.format(java.util.Locale.US, "Location: %.5f, 51.40000", lat);
        waitFor(() -> text(R.id.addressTextView).equals(expected));
        assertEquals(expected.substring(10), Cache.devicePosition().getAddress());
    }

    @Test
    public void offlinePositionIsAskedBySmsAndShown() throws Exception {
        onMap();
        // The socket is closed and internet marked off from the dashboard, so opening the map
        // again offers the SMS request.
        click(main, R.id.dashboardTab);
        SocketController.getInstance().closeSocket();
        Cache.isInternetAccess = false;
        click(main, R.id.mapTab);
        assertEquals("No internet. Ask the position by SMS?", title(dialog()));
        press(dialog(), R.id.yesbtn);
        String sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        // The request is the serial followed by getgps.
        assertEquals("12345678 getgps", sent);
        report(20);
        // the answer comes while the dashboard is shown
        click(main, R.id.dashboardTab);
        // The server answers the request text; receiveSms then delivers that answer to the app as
        // if from the number shown.
        String answer = server.receiveSms("+989121234567", sent);
        shadowOf(app).clearNextStartedActivities();
        receiveSms("+9830000001", answer);
        Intent result = nextScreen();
        // The activity started by the incoming SMS is replayed as a new intent on the paused
        // activity, which is then resumed with it.
        controller.pause().newIntent(result).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lat, Cache.devicePosition().getLat(), 1e-9);
        assertTrue(current(main) instanceof ir.selnora.selnora.ui.fragment.MapFragment);
        waitFor(() -> vehicle() != null && vehicle().getPosition().latitude == lat);

        // asked again while the map is shown: the marker moves and the speed shows
        report(30);
        // Clears earlier starts, so nextScreen returns the intent from this second answer.
        shadowOf(app).clearNextStartedActivities();
        receiveSms("+9830000001", server.receiveSms("+989121234567", sent));
        controller.pause().newIntent(nextScreen()).resume();
        waitFor(() -> vehicle().getPosition().latitude == lat);
        assertEquals("30 km/h", text(R.id.speedTextView));
    }

    @Test
    public void centreAndMapStyle() throws Exception {
        onMap();
        // Moving the camera away to (30, 50) first shows that the centre button brings it back to
        // the vehicle.
        map().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(30, 50)));
        click(main, R.id.centerMap);
        assertEquals(lat, map().getCameraTarget().latitude, 1e-9);

        click(main, R.id.selectMap);
        Dialog styles = dialog();
        styles.findViewById(R.id.darkmap).performClick();
        press(styles, R.id.submitmap);
        // The dark choice is applied as a JSON map style; satellite becomes the hybrid map type
        // and is stored under defaultmap.
        assertTrue(map().getMapStyle().getJson().contains("#212121"));
        click(main, R.id.selectMap);
        styles = dialog();
        styles.findViewById(R.id.satellitemap).performClick();
        press(styles, R.id.submitmap);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        click(main, R.id.dashboardTab);
        assertEquals("satellite", app.getSharedPreferences("PREF", 0).getString("defaultmap", ""));
    }

    /**
     * Opens the history range dialog from its tab and returns the dialog then shown.
     */
    private Dialog history() {
        click(main, R.id.vehicleHistoryTab);
        return dialog();
    }

    @Test
    public void routeHistoryPlaybackReportAndStops() throws Exception {
        onMap();
        // With 120 as the highest speed reported, the report below must give it as the maximum.
        report(90);
        report(120);
        report(0);
        Dialog range = history();
        range.findViewById(R.id.hourago).performClick();
        press(range, R.id.showhistory);
        waitFor(() -> map().getPolylines().size() >= 2);
        assertTrue(marker(R.drawable.start_pin) != null && marker(R.drawable.end_pin) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.seekLayout).getVisibility());
        // A width above 0 shows the seek bar has been laid out, not only made visible.
        assertTrue(main.findViewById(R.id.positionsSeekBar).getWidth() > 0);

        // The playback cursor uses the sleeping-vehicle icon; since each report lies further
        // north, playing for 400 ms must raise its latitude.
        Marker cursor = marker(R.drawable.vehicle_sleep);
        double start = cursor.getPosition().latitude;
        click(main, R.id.playImage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(cursor.getPosition().latitude > start);

        click(main, R.id.showReport);
        waitFor(() -> dialog().findViewById(R.id.text_dialog) != null
                && ((TextView) dialog().findViewById(R.id.text_dialog)).getText().toString().startsWith("Distance: "));
        assertTrue(((TextView) dialog().findViewById(R.id.text_dialog)).getText().toString().contains("Max speed: 120 km/h"));
        dialog().dismiss();

        click(main, R.id.selectEvents);
        Dialog events = dialog();
        // Ticking stops adds stop markers to the route.
        events.findViewById(R.id.stopCheckBox).performClick();
        press(events, R.id.submitmap);
        waitFor(() -> marker(R.drawable.stop_pin) != null);
    }

    @Test
    public void historyRangeRules() throws Exception {
        onMap();
        Dialog range = history();
        // The custom range makes the from and to fields editable.
        range.findViewById(R.id.custom).performClick();
        // from tomorrow: after the end
        pickDate(range, R.id.fromDateTextView, 1);
        press(range, R.id.showhistory);
        assertEquals("The start is after the end", toast());
        // from ten days ago: more than 8 days
        pickDate(range, R.id.fromDateTextView, -10);
        press(range, R.id.showhistory);
        assertEquals("The range can be at most 8 days", toast());
        // yesterday only: nothing was reported
        range.findViewById(R.id.yesterday).performClick();
        press(range, R.id.showhistory);
        waitFor(() -> "No route in this range".equals(toast()));
    }

    @Test
    public void speedColourThresholdsAreKept() throws Exception {
        onMap();
        report(100);
        report(100);
        Dialog range = history();
        range.findViewById(R.id.hourago).performClick();
        press(range, R.id.showhistory);
        waitFor(() -> map().getPolylines().size() >= 2);
        click(main, R.id.selectEvents);
        Dialog events = dialog();
        ((com.appyvet.rangebar.RangeBar) events.findViewById(R.id.rangebar)).setRangePinsByValue(30, 50);
        press(events, R.id.submitmap);
        assertEquals(30, app.getSharedPreferences("PREF", 0).getInt("yellowspeedthreshold", 0));
        assertEquals(50, app.getSharedPreferences("PREF", 0).getInt("redspeedthreshold", 0));
        // 40 km/h is now orange and 100 km/h red
        assertEquals(3, map().getPolylines().size());
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (com.google.android.gms.maps.model.Polyline line : map().getPolylines())
            colours.add(line.getColor());
        assertTrue(colours.contains(android.graphics.Color.parseColor("#AAFFA500")));
        assertTrue(colours.contains(android.graphics.Color.parseColor("#AAFF0000")));
    }

    @Test
    public void persianPickersInFarsi() throws Exception {
        // The language is stored before the app starts, so the range dialog uses Persian dates and
        // the Persian picker.
        app.getSharedPreferences("PREF", 0).edit().putString("language", "fa").commit();
        onMap();
        Dialog range = history();
        range.findViewById(R.id.custom).performClick();
        com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar today = new com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar();
        String from = ((TextView) range.findViewById(R.id.fromDateTextView)).getText().toString();
        // The from field starts at today's Persian date at midnight; formatting with the US locale
        // keeps the expected digits Latin.
        assertTrue(from, from.contains(String.format(java.util.Locale.US, "%04d/%02d/%02d 00:00", today.getPersianYear(), today.getPersianMonth(), today.getPersianDay())));
        range.findViewById(R.id.fromDateTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("fromDatePicker");
        assertTrue(picker instanceof com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog);
    }

    /** The Gregorian pickers, as the language is en: a date days from today, then the time as it is. */
    private void pickDate(Dialog range, int field, int days) {
        range.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date picker is found by its fragment tag, and the time picker is shown afterwards
        // under the same tag.
        DialogFragment datePicker = (DialogFragment) main.getFragmentManager().findFragmentByTag("fromDatePicker");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        AlertDialog picker = (AlertDialog) datePicker.getDialog();
        DatePicker date = (DatePicker) find(picker, DatePicker.class);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pending fragment changes are run so the lookup below finds the time picker and not the
        // closed date picker.
        main.getFragmentManager().executePendingTransactions();
        AlertDialog time = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("fromDatePicker")).getDialog();
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Breadth-first search from the dialog's decor view; returns the first view of the given type,
     * the one nearest the top, or null.
     */
    private static View find(Dialog dialog, Class<?> type) {
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        queue.add(dialog.getWindow().getDecorView());
        while (!queue.isEmpty()) {
            View v = queue.poll();
            if (type.isInstance(v))
                return v;
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                    queue.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    /**
     * Builds a GPS fix at the given point, timed now on both the wall clock and the
     * elapsed-realtime clock, has the shadow deliver it to listeners and idles so their handling
     * runs.
     */
    private void fix(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findTheVehicleAndWalkToIt() throws Exception {
        // Sets the system property for this test and clears it again at the end.
        System.setProperty("selnora.mapskey", "AIzaStandIn");
        onMap();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location off, the finder first asks to turn it on; no closes that prompt.
        shadowOf(location).setLocationEnabled(false);
        click(main, R.id.vehicleFinderTab);
        assertEquals("Location is off. Turn it on?", title(dialog()));
        press(dialog(), R.id.nobtn);

        shadowOf(location).setLocationEnabled(true);
        click(main, R.id.vehicleFinderTab);
        assertEquals("Waiting for your location…", title(dialog()));
        // A fix at the vehicle's own latitude is shown as being near the vehicle.
        fix(lat, 51.4);
        assertEquals("Near Vehicle 12345678", text(R.id.nameTextView));
        // a second tap starts its session in place of the first
        LocationManager phone = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Counting listeners before and after the second tap shows that the new session replaces
        // the first listener instead of adding one.
        int listening = shadowOf(phone).getLocationUpdateListeners().size();
        click(main, R.id.vehicleFinderTab);
        assertEquals(listening, shadowOf(phone).getLocationUpdateListeners().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(lat - 0.01, 51.4);
        // The fix is 0.01 degrees south, and a degree of latitude is about 111 km, so the distance
        // shows as 1.1 km along one straight line.
        assertEquals("Your distance to Vehicle 12345678: 1.1 km", text(R.id.nameTextView));
        assertEquals(1, map().getPolylines().size());

        click(main, R.id.selectNavigation);
        Dialog ways = dialog();
        ways.findViewById(R.id.walkingnavigation).performClick();
        press(ways, R.id.submitmap);
        // After onMap lat is 35.702, so the walking route's first point must be the user's 35.692,
        // rounded to five decimals to drop the noise left by the subtraction.
        waitFor(() -> map().getPolylines().size() == 1 && map().getPolylines().get(0).getPoints().size() == 2
                && map().getPolylines().get(0).getPoints().get(0).latitude == Math.round((lat - 0.01) * 1e5) / 1e5);

        // the user leaves the map while a route is asked: its answer only hides the progress
        waitFor(() -> main.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE);
        click(main, R.id.selectNavigation);
        ways = dialog();
        ways.findViewById(R.id.drivingnavigation).performClick();
        // The submit and the move to the dashboard both happen while the server object's monitor
        // is held, so the progress is checked before any server code synchronized on it can
        // answer.
        synchronized (server) {
            press(ways, R.id.submitmap);
            assertEquals(View.VISIBLE, main.findViewById(R.id.progress_layout).getVisibility());
            click(main, R.id.dashboardTab);
        }
        waitFor(() -> main.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE);
        System.clearProperty("selnora.mapskey");
    }

    @Test
    public void routedDirectionsNeedInternet() throws Exception {
        onMap();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is on, so the finder gets a fix and only the missing internet stops
        // driving directions.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(main, R.id.vehicleFinderTab);
        fix(lat - 0.01, 51.4);
        Cache.isInternetAccess = false;
        click(main, R.id.selectNavigation);
        Dialog ways = dialog();
        ways.findViewById(R.id.drivingnavigation).performClick();
        press(ways, R.id.submitmap);
        assertEquals("Directions need internet", toast());
    }
}
