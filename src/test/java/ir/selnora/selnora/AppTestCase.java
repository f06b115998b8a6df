/*
 * Base for Robolectric tests that drive the app through its real screens against a local tracking
 * server. Before each test, freshProcess resets the static fields of the listed classes and sets a
 * few starting values; after it, endProcess closes the socket, stops any server and clears the
 * server address property. The helpers build on one another: startServer points the app at the
 * server, startApp goes through the splash, and registerDevice, signIn and firstUse chain into
 * dashboard and live, which leave a signed-in master on the dashboard. Each UI helper runs the
 * paused main looper after acting, and waitFor alternates looper runs with short real sleeps so
 * network threads can finish.
 */
package ir.selnora.selnora;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import ir.selnora.selnora.core.API;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.ServiceGenerator;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.SplashActivity;
import ir.selnora.selnora.ui.fragment.CheckDeviceFragment;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.GuaranteeFragment;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;
import ir.selnora.selnora.ui.fragment.PolicyFragment;
import ir.selnora.selnora.ui.fragment.SelectDeviceFragment;
import ir.selnora.selnora.ui.fragment.UserInfoFragment;
import ir.selnora.selnora.ui.fragment.VerificationFragment;
import ir.selnora.stub.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
    /**
     * Class names relative to the app package; freshProcess resets every non-final static field of
     * each one, so a class that keeps static state must be listed here or its values carry into
     * the next test.
     */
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
                // Booleans become false, ints 0 and longs 0L, String fields of Cache an empty
                // string, and every other type null; a static double or float in these classes
                // would need its own case, because setting null on a primitive field throws.
                f.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : t == String.class && name.equals("core.Cache") ? "" : null);
            }
        // These run after the loop, so a test starts from these values rather than the loop's
        // nulls: the lists are new and empty, and firstRun and ticketId below get true and -1
        // instead of false and 0.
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
        // Closes the connection before the next test resets SocketController's statics; clearing
        // the property leaves the next test with no server address until it calls startServer.
        SocketController.getInstance().closeSocket();
        if (server != null)
            server.stop();
        System.clearProperty("selnora.server");
    }

    /** The tracking server stand-in on a free port, with the app pointed at it. */
    protected TrackingServer startServer(String... instances) throws Exception {
        // Port 0 lets the system pick a free port; instance names are passed on only when there
        // are some.
        server = (instances.length == 0 ? new TrackingServer() : new TrackingServer(instances)).start(0);
        System.setProperty("selnora.server", server.url());
        return server;
    }

    /** Runs the steps while the tracking server can't be reached, until their requests have failed. */
    protected void serverDown(Runnable steps) throws InterruptedException {
        // Points the app at a loopback port other than the server's, and rebuilds Cache.api after
        // each change of the property so the client uses the address then in force. The server
        // must already be running, because its URL is read to restore the address.
        System.setProperty("selnora.server", "http://127.0.0.1:9/");
        Cache.api = ServiceGenerator.getInstance().createService(API.class, app);
        steps.run();
        settle();
        System.setProperty("selnora.server", server.url());
        Cache.api = ServiceGenerator.getInstance().createService(API.class, app);
    }

    /** Lets the answers to requests in flight arrive and be handled. */
    protected static void settle() throws InterruptedException {
        // Gives background network threads 500 ms of real time, then runs the queued main-thread
        // work, including callbacks those threads posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static Fragment current(LaunchActivity activity) {
        // Pending fragment transactions commit first, so the answer reflects the latest
        // navigation.
        shadowOf(Looper.getMainLooper()).idle();
        return FragmentHelper.getInstance(activity).getCurrentFragment();
    }

    protected static void waitForScreen(LaunchActivity activity, Class<? extends Fragment> screen) {
        try {
            waitFor(() -> screen.isInstance(current(activity)));
        } catch (AssertionError e) {
            // Rethrown with the fragment actually shown and the latest toast, which often tells
            // why navigation stopped.
            throw new AssertionError("waiting for " + screen.getSimpleName() + " on " + current(activity) + ", toast " + toast());
        }
    }

    private static void set(String name, String field, Object value) throws Exception {
        Field f = Class.forName("ir.selnora.selnora." + name).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, letting background work (HTTP, sockets) finish. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) {
        // The 10 s deadline is wall-clock time; the condition is checked before each looper run,
        // so a condition that already holds returns at once without idling.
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
        // Grants on the shadow so permission checks pass, then tells the splash directly that its
        // request came back.
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission reads as
        // granted.
        int[] granted = new int[PERMISSIONS.length];
        splash.get().onRequestPermissionsResult(1, PERMISSIONS, granted);
        // Advances the looper clock by 2 s, so the splash's delayed work runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        return nextScreen();
    }

    /** The next screen of this app that was started, skipping the system's own (permission requests). */
    protected Intent nextScreen() {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each call takes one intent off the queue of started activities, so intents for other
            // packages, or with no component, are used up and dropped; the first intent for this
            // app is kept.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                next[0] = intent;
            return next[0] != null;
        });
        return next[0];
    }

    /** Creates and shows the activity an intent names, as the system does. */
    protected ActivityController<? extends Activity> controller;

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible; the controller is
        // kept so a test can later pause it, hand it a new intent and resume it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controller = c;
        T activity = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected LaunchActivity launchMain(Intent intent) {
        return launch(LaunchActivity.class, intent);
    }

    /** The app from the launcher in English, on its first screen after the splash. */
    protected LaunchActivity startApp() {
        // Language and tour are written only when absent, so a value a test changed survives
        // restartApp; commit writes synchronously, before the splash reads them.
        SharedPreferences prefs = app.getSharedPreferences("PREF", 0);
        if (!prefs.contains("language"))
            prefs.edit().putString("language", "en").commit();
        if (!prefs.contains("showtour"))
            prefs.edit().putBoolean("showtour", false).commit();
        return launchMain(startFromSplash());
    }

    /** A new process of the app on the same phone: its stored preferences and database stay. */
    protected LaunchActivity restartApp() throws Exception {
        // Closed through the current instance before freshProcess resets SocketController's
        // statics; preferences and the database are left alone, which is what makes this a restart
        // of the same install.
        SocketController.getInstance().closeSocket();
        freshProcess();
        return startApp();
    }

    /** Registers a device through the app's registration screen, ending back on phone sign-in. */
    protected void registerDevice(LaunchActivity main, String serial, String simPhone, String masterPhone) {
        // Starts on phone sign-in, opens registration, fills in serial, SIM number and master
        // number, and waits for the request to bring sign-in back.
        click(main, R.id.check_device_fragment);
        waitForScreen(main, CheckDeviceFragment.class);
        type(main, R.id.input_imei, serial);
        type(main, R.id.input_phone, simPhone);
        type(main, R.id.input_master, masterPhone);
        click(main, R.id.req_code_btn);
        waitForScreen(main, PhoneVerifyFragment.class);
    }

    /** Signs in with the code the stand-in "sent"; ends once the code is submitted. */
    protected void signIn(LaunchActivity main, String phone) {
        type(main, R.id.input_phone, phone);
        click(main, R.id.req_code_btn);
        waitForScreen(main, VerificationFragment.class);
        // The server's last code for this phone is looked up under "98 " plus the number; the
        // whole code goes into the first code field.
        type(main, R.id.verifyCode0, server.lastCode("98 " + phone));
        click(main, R.id.send_code_btn);
    }

    /** Picks a vehicle the user masters and accepts its policy, up to the owner's details form. */
    protected void untilOwnerDetails(LaunchActivity main) {
        waitForScreen(main, SelectDeviceFragment.class);
        waitFor(() -> main.findViewById(R.id.device_item) != null);
        // The first tap opens the vehicle's policy; after the guarantee the list is rebuilt, so
        // the row is waited for again before the second tap, which reaches the owner form.
        click(main, R.id.device_item);
        guarantee(main);
        waitFor(() -> main.findViewById(R.id.device_item) != null);
        click(main, R.id.device_item);
        waitForScreen(main, UserInfoFragment.class);
    }

    /** From the policy a vehicle's row opened, back to the vehicle list. */
    protected void guarantee(LaunchActivity main) {
        waitForScreen(main, PolicyFragment.class);
        click(main, R.id.accept_policy_check);
        click(main, R.id.accept_policy_btn);
        waitForScreen(main, GuaranteeFragment.class);
        type(main, R.id.name_edt, "Ali Rezaei");
        type(main, R.id.plate_edit, "12B345");
        click(main, R.id.save_btn);
        waitForScreen(main, SelectDeviceFragment.class);
    }

    /** Guarantee, then the owner's name, then the dashboard. */
    protected void firstUse(LaunchActivity main) {
        untilOwnerDetails(main);
        type(main, R.id.name_edt, "Ali");
        type(main, R.id.lastname_edt, "Rezaei");
        ((Spinner) main.findViewById(R.id.gender_spinner)).setSelection(1);
        click(main, R.id.submit_userinfo_btn);
        waitForScreen(main, DashboardFragment.class);
    }

    protected LaunchActivity main;
    protected String imei;

    /** dashboard() with the live socket open and the server told which vehicle it tracks. */
    protected void live() throws Exception {
        main = dashboard();
        // Waiting until the server tracks this IMEI means the socket has told it which vehicle to
        // follow.
        imei = server.imeiOf("12345678");
        waitFor(() -> server.tracked(imei));
    }

    /** A registered vehicle 12345678 with its master 9121234567 signed in on its dashboard. */
    protected LaunchActivity dashboard() throws Exception {
        // A test can start its own server, with its own instances, before calling this; a default
        // one is started only when it hasn't.
        if (server == null)
            startServer();
        LaunchActivity main = startApp();
        waitForScreen(main, PhoneVerifyFragment.class);
        registerDevice(main, "12345678", "9350000000", "9121234567");
        signIn(main, "9121234567");
        firstUse(main);
        return main;
    }

    /** Taps the options tab's row with this title. */
    protected static void openOption(LaunchActivity main, String title) {
        click(main, R.id.optionsTab);
        ExpandableListView list = main.findViewById(R.id.options_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Only group 0's children are searched; in the flat list group 0's header is position 0,
        // so child i is at i + 1, for example the third row, i = 2, at position 3.
        for (int i = 0; i < adapter.getChildrenCount(0); i++)
            if (adapter.getChild(0, i).equals(title)) {
                list.performItemClick(null, i + 1, adapter.getChildId(0, i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no option " + title);
    }

    protected static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    protected static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    protected static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view showing this text, searched from a root. */
    protected static View find(View root, String text) {
        // Depth-first, parent before children, so the first match in tree order wins; buttons can
        // match too, since they are TextViews. Returns null when no view shows the text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** An SMS arriving on the phone as the SMS_RECEIVED broadcast, in a UCS-2 SMS-DELIVER PDU. */
    protected void receiveSms(String from, String body) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        String digits = from.replaceAll("[^0-9]", "");
        // An empty service-centre field, then the SMS-DELIVER first octet, then the sender
        // address.
        pdu.write(0);
        pdu.write(0x04);
        // The address length counts digits, not bytes; the type octet marks the number as
        // international when the sender starts with "+".
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
        pdu.write(0);
        // After protocol identifier 0, data coding 0x08 selects UCS-2; a fixed seven-byte field
        // follows.
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        // The user-data length is the UTF-16 byte count, two per character, held in one byte, so
        // the body must stay within 127 characters; "Hi" gives 4.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        // The format tells the receiver to parse the one PDU as 3GPP.
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
