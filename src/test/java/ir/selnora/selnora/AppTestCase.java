package ir.selnora.selnora;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.SplashActivity;
import ir.selnora.stub.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Starts the app as a user does and gives each test the process state of a fresh start: the app
 * keeps much of its state in static fields, which outlive a Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_WIFI_STATE};
    private static final String[] STATEFUL = {"core.Cache", "core.SocketController", "core.SMSController", "core.SMSListener",
            "core.LocationController", "ui.component.Timer", "ui.component.MyTourGuide", "ui.fragment.VerificationFragment",
            "ui.fragment.CheckDeviceFragment", "ui.fragment.MapFragment", "ui.fragment.ChatFragment", "ui.fragment.EventFragment",
            "ui.fragment.PhoneVerifyFragment", "ui.fragment.ManageServicesFragment", "ui.fragment.DashboardFragment"};

    protected Application app;
    protected TrackingServer server;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String name : STATEFUL)
            for (Field f : Class.forName("ir.selnora.selnora." + name).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : t == String.class && name.equals("core.Cache") ? "" : null);
            }
        Cache.setDefaultImei(null);
        Cache.fcmToken = null;
        Cache.navigationType = "noNavigation";
        Cache.countriesList = new ArrayList<>();
        Cache.codesList = new ArrayList<>();
        Cache.hintsList = new ArrayList<>();
        set("ui.fragment.PhoneVerifyFragment", "firstRun", true);
        set("ui.fragment.ChatFragment", "ticketId", -1);
    }

    @After
    public void endProcess() throws Exception {
        SocketController.getInstance().closeSocket();
        if (server != null)
            server.stop();
        System.clearProperty("selnora.server");
    }

    /** The tracking server stand-in on a free port, with the app pointed at it. */
    protected TrackingServer startServer(String... instances) throws Exception {
        server = (instances.length == 0 ? new TrackingServer() : new TrackingServer(instances)).start(0);
        System.setProperty("selnora.server", server.url());
        return server;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static Fragment current(LaunchActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return FragmentHelper.getInstance(activity).getCurrentFragment();
    }

    protected static void waitForScreen(LaunchActivity activity, Class<? extends Fragment> screen) {
        waitFor(() -> screen.isInstance(current(activity)));
    }

    private static void set(String name, String field, Object value) throws Exception {
        Field f = Class.forName("ir.selnora.selnora." + name).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, letting background work (HTTP, sockets) finish. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * SplashActivity from the launcher with every permission granted, up to the screen it opens;
     * returns that screen's intent.
     */
    protected Intent startFromSplash() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        int[] granted = new int[PERMISSIONS.length];
        splash.get().onRequestPermissionsResult(1, PERMISSIONS, granted);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        return nextScreen();
    }

    /** The next screen of this app that was started, skipping the system's own (permission requests). */
    protected Intent nextScreen() {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                next[0] = intent;
            return next[0] != null;
        });
        return next[0];
    }

    /** Creates and shows the activity an intent names, as the system does. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected LaunchActivity launchMain(Intent intent) {
        return launch(LaunchActivity.class, intent);
    }
}
