/*
 * Drives the dashboard tab against the test server: each test goes live, pushes position reports
 * with server.report, then waits on the screen's labels, images, dialogs and toasts, or on what
 * the server and SmsManager recorded. Reports arrive asynchronously, so checks that expect a
 * change poll with waitFor, and settle is used where the point is that nothing changes. The
 * private helpers share the lat field, so every report lands at a new point. Power commands are
 * followed both online, through the server's command list, and offline, through SMS intents or
 * SmsManager when Cache.isInternetAccess is false.
 */
package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.DrawView;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.ManageServicesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

/** The dashboard tab. */
public class DashboardTest extends AppTestCase {
    /**
     * Latitude of the last pushed report, shared by every report call in a test.
     */
    private double lat = 35.7;

    /**
     * Moves 0.001 north before each push, so a test's first report is at 35.701 and its second at
     * 35.702; longitude 51.4 and course 90 stay fixed, and door and engine are passed through as 0
     * or 1.
     */
    private void report(int speed, float voltage, int door, int engine) {
        lat += 0.001;
        server.report(imei, lat, 51.4, speed, 90, voltage, door, engine);
    }

    /**
     * Reads the current text of a TextView in the main activity; a wrong id fails with a cast or
     * null error rather than returning a value.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the ImageView's drawable was created from, as Robolectric records it,
     * so it can be compared with R.drawable constants.
     */
    private int image(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pushedPositionShowsTheVehiclesState() throws Exception {
        live();
        report(0, 12f, 0, 0);
        report(130, 12f, 1, 1);
        // The wait keys on the second report's speed, so the later checks read the view only after
        // that report has reached it.
        waitFor(() -> text(R.id.speed).equals("130 km/h"));
        // Battery text and fill are both expected from the 12 V reading, the fill at 0.8 of full.
        assertEquals("12/0", text(R.id.batteryTextView));
        assertEquals(0.8f, ((DrawView) main.findViewById(R.id.battery_fill)).getProgress(), 0.001);
        // The door flag of 1 in the latest report is expected to show the door-light image; with
        // door 0 and engine 1 it becomes the car-light image further down.
        assertEquals(R.drawable.car_door_light_on, image(R.id.carImageView));
        assertEquals(R.drawable.gsm_4, image(R.id.gsmlevel));
        assertEquals(R.drawable.gps_4, image(R.id.gpslevel));
        assertEquals(R.drawable.overspeed_on, image(R.id.overspeed));
        assertEquals(R.drawable.geofence_off, image(R.id.geofence));
        // Fresh data colours the age label green and prefixes it with "Updated ".
        assertEquals(Color.GREEN, ((TextView) main.findViewById(R.id.time_txt)).getCurrentTextColor());
        assertTrue(text(R.id.time_txt).startsWith("Updated "));
        report(0, 11f, 0, 1);
        // A speed of 0 is shown as "Stopped" rather than "0 km/h".
        waitFor(() -> text(R.id.speed).equals("Stopped"));
        assertEquals(R.drawable.car_light_on, image(R.id.carImageView));

        // Closing the socket from the app's side must show the network search label and dim the
        // logo to alpha 0.2.
        SocketController.getInstance().closeSocket();
        waitFor(() -> main.findViewById(R.id.networkSearchTextView).getVisibility() == View.VISIBLE);
        assertEquals(0.2f, main.findViewById(R.id.logo).getAlpha(), 0.001);
    }

    @Test
    public void ageLabelRefreshesAtMostOnceAMinute() throws Exception {
        live();
        report(0, 12f, 0, 0);
        report(40, 12f, 0, 1);
        waitFor(() -> text(R.id.speed).equals("40 km/h"));
        // With the socket closed, the 70 km/h report below cannot arrive by push, only by a
        // refresh the age label asks for.
        SocketController.getInstance().closeSocket();
        report(70, 12f, 0, 1);
        click(main, R.id.time_txt);
        settle();
        // A tap within the minute after the last update fetches nothing, so the older 40 km/h
        // stays.
        assertEquals("40 km/h", text(R.id.speed));
        // Moving the last update time 61000 ms back puts it past the one-minute limit, so the next
        // tap fetches and shows 70 km/h.
        Cache.lastPositionUpdate -= 61000;
        click(main, R.id.time_txt);
        waitFor(() -> text(R.id.speed).equals("70 km/h"));
    }

    @Test
    public void powerOffAsksForTheAgreementThenSendsEachMode() throws Exception {
        live();
        // the answer reaching a dashboard the user has left shows nothing
        click(main, R.id.powerOffImageView);
        // Both clicks happen while this thread holds the server object's monitor, so any server
        // code synchronized on it waits until the map tab is shown.
        synchronized (server) {
            press(dialog(), R.id.yesbtn);
            click(main, R.id.mapTab);
        }
        // Lets the held-back answer be handled on the map tab before the dashboard is opened
        // again.
        settle();
        click(main, R.id.dashboardTab);
        click(main, R.id.powerOffImageView);
        assertEquals("Power off the vehicle?", title(dialog()));
        press(dialog(), R.id.yesbtn);
        // Confirming before the agreement has been sent leads to the power cut agreement dialog.
        waitFor(() -> title(dialog()).startsWith("Power cut agreement"));
        // Clears the recorded activity starts, so the next read returns the SMS intent that this
        // yes starts.
        shadowOf(app).clearNextStartedActivities();
        press(dialog(), R.id.yesbtn);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("smsto:+9830000001", sms.getDataString());
        // The SMS body is handed to the server as if it came from the owner's phone; from then on
        // power off goes on to ask how.
        server.receiveSms("+989121234567", sms.getStringExtra("sms_body"));

        click(main, R.id.powerOffImageView);
        press(dialog(), R.id.yesbtn);
        waitFor(() -> title(dialog()).equals("How to power off?"));
        press(dialog(), R.id.yesbtn);
        waitFor(() -> "Command received".equals(toast()));
        // Yes in the "How to power off?" dialog sends the command the server records as poweroff.
        assertEquals("[poweroff]", server.commands(imei).toString());

        // a second power off soon after asks once more
        click(main, R.id.powerOffImageView);
        press(dialog(), R.id.yesbtn);
        waitFor(() -> title(dialog()).equals("How to power off?"));
        // No chooses the other mode; because a power off went out moments ago, a warning asks for
        // one more confirmation.
        press(dialog(), R.id.nobtn);
        waitFor(() -> title(dialog()).equals("A power off was sent recently"));
        // Clears earlier toasts, so the wait below can only pass on a new "Command received".
        ShadowToastReset.reset();
        press(dialog(), R.id.yesbtn);
        waitFor(() -> "Command received".equals(toast()));

        click(main, R.id.powerOnImageView);
        assertEquals("Power on the vehicle?", title(dialog()));
        ShadowToastReset.reset();
        press(dialog(), R.id.yesbtn);
        waitFor(() -> "Command received".equals(toast()));
        assertTrue(server.commands(imei).contains("poweron"));
    }

    @Test
    public void offlinePowerCommandsGoBySms() throws Exception {
        live();
        // With internet marked off, power commands are offered by SMS instead of through the
        // server.
        Cache.isInternetAccess = false;
        click(main, R.id.powerOnImageView);
        press(dialog(), R.id.yesbtn);
        assertEquals("Send the command by SMS?", title(dialog()));
        press(dialog(), R.id.yesbtn);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+9830000001", sent.getDestinationAddress());
        // The SMS text is the device serial, a space and the command word.
        assertEquals("12345678 poweron", sent.getText());

        click(main, R.id.powerOffImageView);
        press(dialog(), R.id.yesbtn);
        assertEquals("How to power off?", title(dialog()));
        // No in "How to power off?", followed by yes, sends the forced mode, whose word is
        // forcepoweroff.
        press(dialog(), R.id.nobtn);
        press(dialog(), R.id.yesbtn);
        assertEquals("12345678 forcepoweroff", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void dayChartsOrNoData() throws Exception {
        live();
        // Before any report today there is nothing to chart, so the voltage chart only toasts "No
        // data".
        click(main, R.id.batteryImageView);
        waitFor(() -> "No data".equals(toast()));
        report(0, 12f, 0, 0);
        report(50, 12.4f, 0, 1);
        click(main, R.id.speed);
        // Tapping the speed label opens a chart dialog; it is dismissed before the voltage chart
        // is opened.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.chart) != null);
        assertEquals("Speed today", ((TextView) dialog().findViewById(R.id.btn_title)).getText().toString());
        dialog().dismiss();
        click(main, R.id.batteryImageView);
        waitFor(() -> dialog().isShowing() && ((TextView) dialog().findViewById(R.id.btn_title)).getText().toString().equals("Voltage today"));
    }

    @Test
    public void serviceRemindersOpenServiceManagementForTheMasterOnly() throws Exception {
        live();
        report(0, 12f, 0, 0);
        click(main, R.id.servicesTab);
        click(main, R.id.addServicesFragment);
        ((View) main.findViewById(R.id.oilCheckBox).getParent()).performClick();
        click(main, R.id.save_btn);
        press(dialog(), R.id.yesbtn);
        waitFor(() -> "Service reminders added".equals(toast()));
        click(main, R.id.dashboardTab);
        report(10, 12f, 0, 1);
        // The next report brings the saved reminder onto the dashboard's service list as "Engine
        // oil".
        waitFor(() -> text(R.id.serviceNameTextView).equals("Engine oil"));
        android.widget.ListView list = main.findViewById(R.id.service_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Idling the main looper lets the fragment change run before the current screen is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof ManageServicesFragment);

        click(main, R.id.dashboardTab);
        // Without the master role, the same tap only shows a toast and stays on the dashboard.
        Cache.defaultDevice.setIsmaster("false");
        list = main.findViewById(R.id.service_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Only the master user can manage services", toast());
    }

    @Test
    public void firstRunTourStepsThroughTheScreenOnce() throws Exception {
        // The tour flag is stored before going live, and the second of idle time lets the first
        // step appear.
        app.getSharedPreferences("PREF", 0).edit().putBoolean("showtour", true).commit();
        live();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The step titles in the order the tour shows them.
        String[] steps = {"Vehicle state", "Power off", "Power on", "Voltage", "Service reminders", "Map", "Services", "Settings"};
        for (String step : steps) {
            android.view.ViewGroup content = main.findViewById(android.R.id.content);
            // The tour's view is the newest child of the content view, and find looks for this
            // step's title inside it.
            View title = find(content.getChildAt(content.getChildCount() - 1), step);
            assertNotNull(step, title);
            // taps elsewhere are blocked while the tour runs
            click(main, R.id.mapTab);
            assertTrue(current(main) instanceof DashboardFragment);
            ((View) title.getParent()).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Once the last step is passed the flag is stored as false, read here with true as the
        // fallback, so the tour is not shown again.
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean("showtour", true));
        click(main, R.id.mapTab);
        assertFalse(current(main) instanceof DashboardFragment);
    }

    /**
     * Clears the toasts Robolectric has recorded, so toast() no longer returns an earlier message.
     */
    static class ShadowToastReset {
        static void reset() {
            org.robolectric.shadows.ShadowToast.reset();
        }
    }
}
