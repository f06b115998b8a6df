/*
 * Covers the options tab: the list that depends on the role, the alert limits and home geofence,
 * vehicle settings, the event log, users and the master role, sign-out, support tickets and the
 * contact details. Most tests go live, open an item by its label with openOption and wait for its
 * fragment. save clicks the save button and confirms, and serverDown wraps an action that must
 * fail to reach the server, after which the tests show that a retry succeeds. The role is switched
 * by editing Cache.defaultDevice directly.
 */
package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.fragment.AssignmentFragment;
import ir.selnora.selnora.ui.fragment.ChatFragment;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.DeviceConfigFragment;
import ir.selnora.selnora.ui.fragment.DeviceNotifFragment;
import ir.selnora.selnora.ui.fragment.DeviceUsersFragment;
import ir.selnora.selnora.ui.fragment.EventFragment;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;
import ir.selnora.selnora.ui.fragment.TicketFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The options tab. */
public class OptionsTest extends AppTestCase {

    /**
     * Reads a TextView's text under any root, such as a list row or a dialog's decor view.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks save, then yes on the dialog that dialog() returns.
     */
    private void save() {
        click(main, R.id.save_btn);
        press(dialog(), R.id.yesbtn);
    }

    @Test
    public void optionsListDependsOnTheRole() throws Exception {
        live();
        click(main, R.id.optionsTab);
        ExpandableListView list = main.findViewById(R.id.options_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The master sees 10 items, alerts first; without the role there are 7, with change
        // vehicle first and log out fourth.
        assertEquals(10, adapter.getChildrenCount(0));
        View first = adapter.getChildView(0, 0, false, null, list);
        assertEquals("Alerts", text(first, R.id.headeritem));
        assertEquals(R.drawable.notifs, shadowOf(((ImageView) first.findViewById(R.id.headericon)).getDrawable()).getCreatedFromResId());
        Cache.defaultDevice.setIsmaster("false");
        // Leaving and reopening the tab rebuilds the list, so the new role applies.
        click(main, R.id.dashboardTab);
        click(main, R.id.optionsTab);
        adapter = ((ExpandableListView) main.findViewById(R.id.options_list)).getExpandableListAdapter();
        assertEquals(7, adapter.getChildrenCount(0));
        View row = adapter.getChildView(0, 0, false, null, list);
        assertEquals("Change vehicle", text(row, R.id.headeritem));
        assertEquals(R.drawable.ic_command, shadowOf(((ImageView) row.findViewById(R.id.headericon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_logout, shadowOf(((ImageView) adapter.getChildView(0, 3, false, null, list).findViewById(R.id.headericon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void alertLimitsAreCheckedAndOnlyChangesSent() throws Exception {
        live();
        openOption(main, "Alerts");
        waitForScreen(main, DeviceNotifFragment.class);
        // Waits until the server's current limits, 120 and 11, have filled the fields.
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.max_speed_edt).equals("120"));
        assertEquals("11", text(main.getWindow().getDecorView(), R.id.min_voltage_edt));
        // Each case gives speed, voltage and the expected toast; speed is checked first, and the
        // bounds are 0 to 260 km/h and 0 to 30 V.
        String[][] cases = {{"abc", "11", "Speed must be a whole number"}, {"300", "11", "Speed must be 0 to 260"},
                {"100", "x", "Voltage must be a whole number"}, {"100", "40", "Voltage must be 0 to 30"}};
        for (String[] c : cases) {
            type(main, R.id.max_speed_edt, c[0]);
            type(main, R.id.min_voltage_edt, c[1]);
            save();
            assertEquals(c[2], toast());
        }
        type(main, R.id.min_voltage_edt, "12");
        // a save that can't reach the server is sent again
        serverDown(this::save);
        save();
        waitFor(() -> "Alerts saved".equals(toast()));
        // the server now flags 110 km/h as overspeed
        server.report(imei, 35.7, 51.4, 0, 0, 12f, 0, 0);
        assertEquals(true, server.report(imei, 35.71, 51.4, 110, 0, 12f, 0, 1).get("overspeed"));
        ShadowToast.reset();
        // A second save with nothing changed sends nothing, so no toast appears.
        save();
        settle();
        assertNull(toast());
    }

    /** Opens the geofence dialog, after the one given, and draws a 500 m zone at the map's centre. */
    private Dialog homeZone(Dialog before) {
        click(main, R.id.geofence_layout);
        waitFor(() -> dialog() != before && dialog().findViewById(R.id.map) != null);
        Dialog zone = dialog();
        MapView mapView = zone.findViewById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // A new dialog starts with no circle, so a zone whose save failed is not kept.
        assertEquals(0, map[0].getCircles().size());
        long now = SystemClock.uptimeMillis();
        // An up event alone at the centre of the map view places the zone's circle.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        assertEquals(1, map[0].getCircles().size());
        ((SeekBar) zone.findViewById(R.id.seekBar)).setProgress(4);
        return zone;
    }

    @Test
    public void homeGeofenceIsSetAndCleared() throws Exception {
        live();
        openOption(main, "Alerts");
        waitForScreen(main, DeviceNotifFragment.class);
        Dialog failed = homeZone(null);
        // The first zone is confirmed while the server is down, so it is never stored.
        serverDown(() -> press(failed, R.id.geofence_ok));
        // a zone the server didn't get is not shown as saved, and is sent when drawn again
        Dialog zone = homeZone(failed);
        assertEquals("Radius: 500 m", text(zone.getWindow().getDecorView(), R.id.radius));
        press(zone, R.id.geofence_ok);
        waitFor(() -> "Geofence saved".equals(toast()));
        assertEquals(500, Cache.defaultDevice.getGeofence().getRadius());

        click(main, R.id.geofence_layout);
        zone = dialog();
        // Clearing and confirming deletes the zone, which leaves the device with no geofence.
        press(zone, R.id.geofence_clear);
        press(zone, R.id.geofence_ok);
        waitFor(() -> "Geofence deleted".equals(toast()));
        assertNull(Cache.defaultDevice.getGeofence());
    }

    @Test
    public void vehicleSettingsFromTheListsAndRenameLive() throws Exception {
        live();
        openOption(main, "Vehicle settings");
        waitForScreen(main, DeviceConfigFragment.class);
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.name_edt).equals("Vehicle 12345678"));
        Spinner brands = main.findViewById(R.id.brand_spinner);
        assertEquals("Iran Khodro", brands.getAdapter().getItem(0));
        // Three brands come from the list; choosing the third reloads the type list for it.
        assertEquals(3, brands.getAdapter().getCount());
        assertEquals("White", ((Spinner) main.findViewById(R.id.color_spinner)).getAdapter().getItem(0));
        brands.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Corolla", ((Spinner) main.findViewById(R.id.type_spinner)).getAdapter().getItem(0));

        // A two-digit SIM number is refused, and so is an email with capitals; the lower-case
        // address is accepted.
        type(main, R.id.phone_number_edt, "12");
        save();
        assertEquals("Invalid SIM phone number", toast());
        type(main, R.id.phone_number_edt, "9350000000");
        type(main, R.id.email_edt, "Owner@Mail.com");
        save();
        assertEquals("Invalid email", toast());
        type(main, R.id.email_edt, "owner@mail.com");
        type(main, R.id.name_edt, "My car");
        serverDown(this::save);
        save();
        waitFor(() -> "Settings saved".equals(toast()));
        click(main, R.id.dashboardTab);
        // The new name reaches the dashboard's device label without signing in again.
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.device_name).equals("My car"));
    }

    @Test
    public void eventLogPagesAndTakesLiveEvents() throws Exception {
        live();
        server.report(imei, 35.7, 51.4, 0, 0, 12f, 0, 0);
        // 55 events are made; the log first loads 50 and scrolling past the end loads the
        // remaining 5.
        for (int i = 0; i < 55; i++)
            server.event(imei, "tripStart", null);
        openOption(main, "Events");
        waitForScreen(main, EventFragment.class);
        RecyclerView events = main.findViewById(R.id.events);
        waitFor(() -> events.getAdapter().getItemCount() == 50);
        events.scrollToPosition(49);
        events.scrollBy(0, 100);
        waitFor(() -> events.getAdapter().getItemCount() == 55);

        // Waits more than a second before each live event, which the test then expects at the top
        // of the list.
        Thread.sleep(1100);
        // A live overspeed event with value 130 shows a toast and a row reading "130 km/h".
        server.event(imei, "deviceOverspeedOn", Map.of("value", 130));
        waitFor(() -> events.getAdapter().getItemCount() == 56);
        assertEquals("Overspeed", toast());
        events.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        View top = events.getLayoutManager().findViewByPosition(0);
        assertEquals("Overspeed", text(top, R.id.event_txt));
        assertEquals("130 km/h", text(top, R.id.attr_txt));

        // services due, one key spaced and one unknown, then an event without attributes
        Thread.sleep(1100);
        server.event(imei, "duesPm", Map.of("value", "oil, brakes"));
        waitFor(() -> events.getAdapter().getItemCount() == 57);
        events.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The value is expected split at the comma, with the known key shown as "Engine oil" and
        // the unknown one as written, joined by "، ".
        assertEquals("Engine oil، brakes", text(events.getLayoutManager().findViewByPosition(0), R.id.attr_txt));
        server.event(imei, "tripStart", null);
        waitFor(() -> events.getAdapter().getItemCount() == 58);
    }

    /**
     * Opens the users screen, checks that a two-digit number is refused, then adds the given one
     * and waits for the dialog to close.
     */
    private void addUser(String phone) {
        openOption(main, "Users");
        waitForScreen(main, DeviceUsersFragment.class);
        click(main, R.id.add_user_btn);
        Dialog add = dialog();
        ((TextView) add.findViewById(R.id.input_user)).setText("12");
        press(add, R.id.submit);
        assertEquals("Invalid phone number", toast());
        ((TextView) add.findViewById(R.id.input_user)).setText(phone);
        press(add, R.id.submit);
        waitFor(() -> !dialog().isShowing());
    }

    /**
     * Finds a user row by its shown phone, which carries the "98 " prefix; null when no row
     * matches.
     */
    private View userRow(String phone) {
        ViewGroup rows = main.findViewById(R.id.scroll_layout);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (text(rows.getChildAt(i), R.id.phone_txt).equals(phone))
                return rows.getChildAt(i);
        return null;
    }

    @Test
    public void usersAreAddedRemovedAndGivenTheMasterRole() throws Exception {
        live();
        addUser("9127654321");
        waitFor(() -> userRow("98 9127654321") != null);
        userRow("98 9127654321").findViewById(R.id.remove).performClick();
        assertEquals("Remove this user from the vehicle?", title(dialog()));
        press(dialog(), R.id.yesbtn);
        waitFor(() -> userRow("98 9127654321") == null);

        addUser("9127654321");
        click(main, R.id.optionsTab);
        openOption(main, "Users");
        waitFor(() -> userRow("98 9127654321") != null);
        // Giving another user the master role takes it from this user, who is sent back to the
        // dashboard with ismaster "false" and a toast.
        userRow("98 9127654321").findViewById(R.id.master).performClick();
        assertEquals("Make this user the master of the vehicle?", title(dialog()));
        press(dialog(), R.id.yesbtn);
        waitForScreen(main, DashboardFragment.class);
        assertEquals("false", Cache.defaultDevice.getIsmaster());
        waitFor(() -> ShadowToast.showedToast("You are no longer the master user of this vehicle"));

        // no longer the master, the user may only leave, and is signed out
        openOption(main, "Users");
        waitFor(() -> userRow("98 9121234567") != null);
        View own = userRow("98 9121234567");
        // Without the master role the user's own row offers no master button, only leaving.
        assertEquals(View.GONE, own.findViewById(R.id.master).getVisibility());
        own.findViewById(R.id.remove).performClick();
        assertEquals("Leave this vehicle? You will be signed out.", title(dialog()));
        press(dialog(), R.id.yesbtn);
        waitForScreen(main, PhoneVerifyFragment.class);
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
    }

    @Test
    public void handingTheVehicleInSignsOut() throws Exception {
        live();
        addUser("9127654321");
        click(main, R.id.optionsTab);
        openOption(main, "Hand over master");
        waitForScreen(main, AssignmentFragment.class);
        ViewGroup rows = main.findViewById(R.id.scroll_layout);
        // Two rows: this user and the added one, who is handed the role from the second row.
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).findViewById(R.id.master).performClick();
        press(dialog(), R.id.yesbtn);
        waitForScreen(main, PhoneVerifyFragment.class);
        assertTrue(ShadowToast.showedToast("Master role handed over"));
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("user_id", null));
    }

    @Test
    public void logOut() throws Exception {
        live();
        openOption(main, "Log out");
        waitForScreen(main, PhoneVerifyFragment.class);
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null));
        // Logging out also closes the live socket.
        assertTrue(!SocketController.getInstance().isOpen());
    }

    @Test
    public void ticketIsOpenedAndAnsweredLive() throws Exception {
        live();
        openOption(main, "Support");
        waitForScreen(main, TicketFragment.class);
        click(main, R.id.btn_create_ticket);
        Dialog form = dialog();
        press(form, R.id.btn_dialog);
        // Empty subject and body are refused with a toast.
        assertEquals("عنوان و متن پیام نباید خالی باشند.", toast());
        ((TextView) form.findViewById(R.id.edit_subject)).setText("Battery");
        ((TextView) form.findViewById(R.id.edit_body)).setText("The voltage looks low");
        press(form, R.id.btn_dialog);
        waitForScreen(main, ChatFragment.class);
        ViewGroup messages = main.findViewById(R.id.scroll_layout);
        // The new ticket opens with its first message; the sent reply makes two, and the server's
        // answer arrives live as the third.
        waitFor(() -> messages.getChildCount() == 1);
        type(main, R.id.edit_body, "Since yesterday");
        click(main, R.id.submit);
        waitFor(() -> messages.getChildCount() == 2);
        server.reply(ChatFragment.ticketId, "We will call you");
        waitFor(() -> messages.getChildCount() == 3 && ((TextView) messages.getChildAt(2)).getText().toString().startsWith("We will call you"));

        // Going back shows the list with the one ticket just made.
        main.onBackPressed();
        waitForScreen(main, TicketFragment.class);
        RecyclerView list = main.findViewById(R.id.ticketList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void ticketWrittenHereShowsOffline() throws Exception {
        live();
        openOption(main, "Support");
        waitForScreen(main, TicketFragment.class);
        click(main, R.id.btn_create_ticket);
        ((TextView) dialog().findViewById(R.id.edit_subject)).setText("Battery");
        ((TextView) dialog().findViewById(R.id.edit_body)).setText("The voltage looks low");
        press(dialog(), R.id.btn_dialog);
        waitForScreen(main, ChatFragment.class);
        // With the server stopped, the ticket written in this session is still listed.
        server.stop();
        openOption(main, "Support");
        waitForScreen(main, TicketFragment.class);
        RecyclerView list = main.findViewById(R.id.ticketList);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Battery", text(list.getChildAt(0), R.id.titleTextView));
    }

    @Test
    public void contactUs() throws Exception {
        live();
        openOption(main, "Contact us");
        String text = ((TextView) dialog().findViewById(R.id.text_dialog)).getText().toString();
        // The dialog text starts with the phone line followed by the email line.
        assertTrue(text, text.startsWith("Telephone: +98 21 0000 00001\nEmail: support@"));
    }
}
