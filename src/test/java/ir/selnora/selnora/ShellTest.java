/*
 * Checks the app shell: switching between tabs, Back leading to the dashboard and then out of the
 * app, a notification intent carrying an imei that opens that vehicle's dashboard, and a dashboard
 * that stays current when shown again. The tests work through LaunchActivity, the test server and
 * SharedPreferenceHelper, and they use text and tapVehicle to read and drive the vehicle screens.
 */
package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.MapFragment;
import ir.selnora.selnora.ui.fragment.OptionsFragment;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;
import ir.selnora.selnora.ui.fragment.SelectInstanceFragment;
import ir.selnora.selnora.ui.fragment.ServicesFragment;

import org.junit.Test;

import java.time.Duration;

/** The tab bar, Back, and a notification opening a vehicle's dashboard; a screen shown again. */
public class ShellTest extends AppTestCase {

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Taps the row of the vehicle with this serial in the vehicle list. */
    private void tapVehicle(String serial) {
        // Waits until a view showing the serial exists, then taps its parent, which is the row
        // itself; idling the main looper runs the work the tap posts.
        waitFor(() -> find(main.findViewById(R.id.fragment_container), serial) != null);
        ((View) find(main.findViewById(R.id.fragment_container), serial).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickFirstInstance() {
        waitForScreen(main, SelectInstanceFragment.class);
        RecyclerView instances = main.findViewById(R.id.instance_list);
        // Both instances of a two-instance server must be bound as rows before the first row can
        // be tapped.
        waitFor(() -> instances.getChildCount() == 2);
        instances.getChildAt(0).findViewById(R.id.instance_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dashboardShownAgainFollowsItsVehicle() throws Exception {
        live();
        click(main, R.id.mapTab);
        click(main, R.id.dashboardTab);
        server.report(imei, 35.7, 51.4, 0, 90, 12f, 0, 1);
        server.report(imei, 35.8, 51.4, 38, 90, 12f, 0, 1);
        waitFor(() -> text(R.id.speed).equals("38 km/h"));
        ((TextView) main.findViewById(R.id.time_txt)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(text(R.id.time_txt).startsWith("Updated "));
        // More tapped twice, a screen from its list, then one tap on Vehicle
        click(main, R.id.optionsTab);
        openOption(main, "Vehicle settings");
        click(main, R.id.dashboardTab);
        assertTrue(current(main) instanceof DashboardFragment);
    }

    @Test
    public void anotherVehicleIsShownAndTracked() throws Exception {
        startServer();
        main = startApp();
        registerDevice(main, "12345678", "9350000000", "9121234567");
        registerDevice(main, "87654321", "9350000001", "9121234567");
        signIn(main, "9121234567");
        firstUse(main);
        click(main, R.id.mapTab);
        // The intent carries the second vehicle's imei, just as a notification tap would, while
        // the map tab is showing.
        controller.pause().newIntent(new Intent(main, LaunchActivity.class).putExtra("imei", server.imeiOf("87654321"))).resume();
        // the system's sticky connectivity broadcast, handed to the receiver registered on resume
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> current(main) instanceof DashboardFragment && text(R.id.device_name).equals("Vehicle 87654321"));

        openOption(main, "Change vehicle");
        tapVehicle("12345678");
        waitFor(() -> current(main) instanceof DashboardFragment && text(R.id.device_name).equals("Vehicle 12345678"));
        // Switching vehicles must make the server track the newly chosen imei before its reports
        // are sent; two reports are needed before the speed reads 38 km/h.
        waitFor(() -> server.tracked(server.imeiOf("12345678")));
        server.report(server.imeiOf("12345678"), 35.7, 51.4, 0, 90, 12f, 0, 1);
        server.report(server.imeiOf("12345678"), 35.8, 51.4, 38, 90, 12f, 0, 1);
        waitFor(() -> text(R.id.speed).equals("38 km/h"));

        // the other vehicle still needs its guarantee: the form first, then its row opens it
        openOption(main, "Change vehicle");
        // The first tap on this vehicle leads to the guarantee form; only the second tap, after
        // guarantee(main), opens its dashboard.
        tapVehicle("87654321");
        guarantee(main);
        tapVehicle("87654321");
        waitFor(() -> current(main) instanceof DashboardFragment && text(R.id.device_name).equals("Vehicle 87654321"));
    }

    @Test
    public void signingInAgainAfterARefusedKeyKeepsTheDashboard() throws Exception {
        startServer("00001", "00002");
        main = startApp();
        registerDevice(main, "12345678", "9350000000", "9121234567");
        signIn(main, "9121234567");
        pickFirstInstance();
        firstUse(main);
        // A forged key makes the restarted app fall back to phone sign-in; the one-second idle at
        // the end checks that nothing moves the user off the dashboard after signing in again.
        SharedPreferenceHelper.setSharedPreferenceString("api_key", "forged");
        main = restartApp();
        waitForScreen(main, PhoneVerifyFragment.class);
        signIn(main, "9121234567");
        pickFirstInstance();
        waitForScreen(main, DashboardFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(current(main) instanceof DashboardFragment);
    }

    @Test
    public void tabsShowTheirScreens() throws Exception {
        LaunchActivity main = dashboard();
        click(main, R.id.mapTab);
        assertTrue(current(main) instanceof MapFragment);
        click(main, R.id.servicesTab);
        assertTrue(current(main) instanceof ServicesFragment);
        click(main, R.id.optionsTab);
        assertTrue(current(main) instanceof OptionsFragment);
        click(main, R.id.dashboardTab);
        assertTrue(current(main) instanceof DashboardFragment);
    }

    @Test
    public void backReturnsToTheDashboardThenLeavesOnASecondPress() throws Exception {
        LaunchActivity main = dashboard();
        click(main, R.id.servicesTab);
        main.onBackPressed();
        assertTrue(current(main) instanceof DashboardFragment);
        // Clearing earlier started activities lets the next check prove that the second Back only
        // shows a toast and starts nothing.
        shadowOf(app).clearNextStartedActivities();
        main.onBackPressed();
        assertEquals("Tap back again to leave", toast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        main.onBackPressed();
        // The third Back starts an intent in the home category, which leaves the app.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void notificationOpensThatVehiclesDashboard() throws Exception {
        LaunchActivity main = dashboard();
        String imei = server.imeiOf("12345678");
        // The stored default imei is removed first, so its value afterwards can only come from the
        // tapped intent.
        SharedPreferenceHelper.remove("default_device_imei");
        click(main, R.id.mapTab);
        Intent tap = new Intent(main, LaunchActivity.class).putExtra("imei", imei);
        controller.pause().newIntent(tap).resume();
        assertTrue(current(main) instanceof DashboardFragment);
        assertEquals(imei, SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null));
        // The imei extra must be gone from the activity's intent after use, so reading the intent
        // later won't switch vehicles again.
        assertEquals(null, main.getIntent().getStringExtra("imei"));
    }
}
