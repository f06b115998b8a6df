package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.MapFragment;
import ir.selnora.selnora.ui.fragment.OptionsFragment;
import ir.selnora.selnora.ui.fragment.ServicesFragment;

import org.junit.Test;

/** J3-J5: the tab bar, Back, and a notification opening a vehicle's dashboard. */
public class ShellTest extends AppTestCase {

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
        main.onBackPressed();
        assertTrue(current(main) instanceof DashboardFragment);
        main.onBackPressed();
        assertEquals("Tap back again to leave", toast());
        shadowOf(app).clearNextStartedActivities();
        main.onBackPressed();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void notificationOpensThatVehiclesDashboard() throws Exception {
        LaunchActivity main = dashboard();
        String imei = server.imeiOf("12345678");
        SharedPreferenceHelper.remove("default_device_imei");
        click(main, R.id.mapTab);
        Intent tap = new Intent(main, LaunchActivity.class).putExtra("imei", imei);
        controller.pause().newIntent(tap).resume();
        assertTrue(current(main) instanceof DashboardFragment);
        assertEquals(imei, SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null));
        assertEquals(null, main.getIntent().getStringExtra("imei"));
    }
}
