/*
 * Tests what the app does without the user acting: following connectivity, reconnecting its
 * socket, handling pushes from the socket and from Firebase, signing out a removed user, raising a
 * theft alarm from SMS, filling in a sign-in code from SMS, reporting SMS delivery and refreshing
 * timed labels. Most tests start from live() and then make the server act or deliver a broadcast
 * or message directly. Several end by simulating a new process with freshProcess and checking that
 * a cold start from a notification or SMS opens the dashboard from stored data.
 */
package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.orm.SugarRecord;

import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.MyFirebaseMessagingService;
import ir.selnora.selnora.core.SMSProtocol;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;
import ir.selnora.selnora.ui.fragment.SelectDeviceFragment;
import ir.selnora.selnora.ui.fragment.VerificationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** What the app does on its own. */
public class BackgroundTest extends AppTestCase {

    /** The socket's close is handled on the main thread, which then waits 10 s to reconnect. */
    private void reconnectDelay() throws InterruptedException {
        // Call only after the socket is seen closed; the 10 s are looper time, so no real waiting
        // happens.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void connectivityIsFollowedAndTheSocketReopens() throws Exception {
        live();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The saved network info is restored later; the broadcast is what makes the app check
        // connectivity again.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !Cache.isInternetAccess && !SocketController.getInstance().isOpen());
        waitFor(() -> main.findViewById(R.id.networkSearchTextView).getVisibility() == View.VISIBLE);
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> Cache.isInternetAccess && SocketController.getInstance().isOpen());
        waitFor(() -> main.findViewById(R.id.networkSearchTextView).getVisibility() != View.VISIBLE);
    }

    @Test
    public void socketReconnectsAfterADropAndNeedsAKey() throws Exception {
        live();
        server.dropSockets();
        waitFor(() -> !SocketController.getInstance().isOpen());
        reconnectDelay();
        waitFor(() -> server.tracked(imei));
        // tracking and user status were asked again: a position reaches the dashboard
        server.report(imei, 35.7, 51.4, 0, 0, 12f, 0, 0);
        server.report(imei, 35.701, 51.4, 33, 0, 12f, 0, 1);
        waitFor(() -> text(R.id.speed).equals("33 km/h"));
        // After two reports there is one row for the vehicle, holding the later latitude, so a new
        // position replaces the stored one.
        List<Position> stored = SugarRecord.find(Position.class, "imei = ?", imei);
        assertEquals(1, stored.size());
        assertEquals(35.701, stored.get(0).getLat(), 1e-9);

        // With no stored API key, connectWebSocket must not open a connection; it gets 300 ms of
        // real time before the check.
        SocketController.getInstance().closeSocket();
        SharedPreferenceHelper.remove("api_key");
        SocketController.getInstance().connectWebSocket(main);
        Thread.sleep(300);
        assertFalse(SocketController.getInstance().isOpen());
    }

    @Test
    public void protectionModeAndPowerStatePushes() throws Exception {
        live();
        server.report(imei, 35.7, 51.4, 0, 0, 12f, 0, 0);
        // Waiting for a position first keeps devicePosition() non-null when the next wait reads
        // its protection flag.
        waitFor(() -> Cache.devicePosition() != null);
        server.protectionMode(imei, true);
        waitFor(() -> Cache.devicePosition().isProtectionmode());
        // the tracker's power off is reported as an event and the dashboard stays as it was
        server.event(imei, "powerOff", null);
        settle();
        assertTrue(current(main) instanceof DashboardFragment);
    }

    @Test
    public void unreadMessagesAreToldOnce() throws Exception {
        live();
        openOption(main, "Support");
        click(main, R.id.btn_create_ticket);
        android.app.Dialog form = dialog();
        ((TextView) form.findViewById(R.id.edit_subject)).setText("Question");
        ((TextView) form.findViewById(R.id.edit_body)).setText("Hello");
        press(form, R.id.btn_dialog);
        // freshProcess set ticketId to -1, so a positive value means the server has assigned the
        // new ticket.
        waitFor(() -> ir.selnora.selnora.ui.fragment.ChatFragment.ticketId > 0);
        int ticket = ir.selnora.selnora.ui.fragment.ChatFragment.ticketId;
        click(main, R.id.dashboardTab);
        // The reply arrives while the socket is open; only the forced reconnection that follows
        // makes the app show the unread toast.
        server.reply(ticket, "Answer one");
        server.dropSockets();
        waitFor(() -> !SocketController.getInstance().isOpen());
        reconnectDelay();
        waitFor(() -> "شما 1 پیام جدید دارید!".equals(toast()));
        // Cleared so that, after a second reconnection with nothing new, any toast would be a
        // repeat.
        ShadowToast.reset();
        server.dropSockets();
        waitFor(() -> !SocketController.getInstance().isOpen());
        reconnectDelay();
        waitFor(() -> SocketController.getInstance().isOpen());
        // Settles after reopening so that any toast the app sends has arrived before the null
        // check.
        settle();
        assertNull(toast());
    }

    /** 9127654321, added by the master, signed in on this phone; returns the master's removal of that user. */
    private Request removalOfTheAddedUser() throws Exception {
        live();
        // Read before signing out, because sign-out and the new sign-in replace these preferences.
        String masterId = SharedPreferenceHelper.getSharedPreferenceString("user_id", null);
        String masterKey = SharedPreferenceHelper.getSharedPreferenceString("api_key", null);
        openOption(main, "Users");
        click(main, R.id.add_user_btn);
        ((TextView) dialog().findViewById(R.id.input_user)).setText("9127654321");
        press(dialog(), R.id.submit);
        waitFor(() -> !dialog().isShowing());
        // the added user on another phone: signed out here and started anew
        openOption(main, "Log out");
        main = restartApp();
        signIn(main, "9127654321");
        untilDashboardAsUser();
        // The request is built but not sent, so each caller decides whether the app is connected
        // when it runs.
        waitFor(() -> server.tracked(imei));
        // the master removes this user from another phone
        return new Request.Builder().url(server.url() + "removeUserFromGroup").header("userid", masterId).header("apikey", masterKey)
                .post(new FormBody.Builder().add("userid", "0000198 9127654321").add("imei", imei).build()).build();
    }

    @Test
    public void removedFromTheVehicleSignsOut() throws Exception {
        Request removal = removalOfTheAddedUser();
        // Sent synchronously from a client outside the app, as from the master's phone; the
        // response is closed unread.
        new OkHttpClient().newCall(removal).execute().close();
        waitForScreen(main, PhoneVerifyFragment.class);
        assertEquals("You were removed from this vehicle", toast());
        assertNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
    }

    @Test
    public void removedWhileOfflineIsSignedOutOnReconnect() throws Exception {
        Request removal = removalOfTheAddedUser();
        // Disconnected first, so the removal happens while offline and reaches the app only after
        // the reconnect delay.
        SocketController.getInstance().closeSocket();
        new OkHttpClient().newCall(removal).execute().close();
        reconnectDelay();
        waitForScreen(main, PhoneVerifyFragment.class);
        assertEquals("You were removed from this vehicle", toast());
    }

    private void untilDashboardAsUser() {
        // Unlike the master's path, there is no policy step and no gender choice before the
        // dashboard.
        waitForScreen(main, SelectDeviceFragment.class);
        waitFor(() -> main.findViewById(R.id.device_item) != null);
        click(main, R.id.device_item);
        waitForScreen(main, ir.selnora.selnora.ui.fragment.UserInfoFragment.class);
        type(main, R.id.name_edt, "Sara");
        type(main, R.id.lastname_edt, "Karimi");
        click(main, R.id.submit_userinfo_btn);
        waitForScreen(main, DashboardFragment.class);
    }

    @Test
    public void pushNotificationsOpenThatVehicle() throws Exception {
        live();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-1");
        assertEquals("token-1", SharedPreferenceHelper.getSharedPreferenceString("fcmToken", null));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("selnora_alerts_theft"));

        service.deliver(new RemoteMessage(Map.of("imei", imei, "eventid", "7"), new RemoteMessage.Notification("Vehicle 12345678", "Engine on")));
        // After the second delivery, the notification at index 0 is the theft one, on its own
        // channel with FLAG_INSISTENT set.
        Notification normal = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("selnora_alerts", normal.getChannelId());
        assertEquals("Engine on", shadowOf(normal).getContentText());
        service.deliver(new RemoteMessage(Map.of("imei", imei, "theft", "true"), new RemoteMessage.Notification("Vehicle 12345678", "Theft")));
        Notification theft = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("selnora_alerts_theft", theft.getChannelId());
        assertTrue((theft.flags & Notification.FLAG_INSISTENT) != 0);

        Intent tap = shadowOf(theft.contentIntent).getSavedIntent();
        assertEquals(imei, tap.getStringExtra("imei"));
        // The app leaves the dashboard first, so landing back on it shows the tap's intent was
        // handled; handling it also clears the notifications.
        click(main, R.id.mapTab);
        controller.pause().newIntent(tap).resume();
        assertTrue(current(main) instanceof DashboardFragment);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // a tap that starts the app anew, in a new process
        SocketController.getInstance().closeSocket();
        // Statics are reset but storage is kept, so the one vehicle in Cache.devices after the
        // cold start came from storage.
        freshProcess();
        LaunchActivity cold = launchMain(tap);
        waitForScreen(cold, DashboardFragment.class);
        assertEquals(1, Cache.devices.size());
    }

    @Test
    public void theftSmsRaisesTheAlarm() throws Exception {
        live();
        // Cleared so nextScreen sees only an activity the SMS starts.
        shadowOf(app).clearNextStartedActivities();
        receiveSms("+9810008284", "Vehicle 12345678 هشدار سرقت در تهران");
        Intent alarm = nextScreen();
        assertEquals("true", alarm.getStringExtra("theft"));
        controller.pause().newIntent(alarm).resume();
        // Five seconds of looper time let the alarm post its notification, whose text is the
        // message without its leading vehicle part.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification theft = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("هشدار سرقت در تهران", shadowOf(theft).getContentText());
        // SMS from other numbers are not alarms, even one ending in a trusted sender's digits
        shadowOf(app).clearNextStartedActivities();
        receiveSms("+989350000000", "هشدار سرقت");
        receiveSms("+989110008284", "هشدار سرقت");
        assertNull(shadowOf(app).getNextStartedActivity());

        // the alarm starting the app anew opens the dashboard with the stored vehicles
        SocketController.getInstance().closeSocket();
        freshProcess();
        receiveSms("+9810008284", "Vehicle 12345678 هشدار سرقت در تهران");
        LaunchActivity cold = launchMain(nextScreen());
        waitForScreen(cold, DashboardFragment.class);
        assertEquals(1, Cache.devices.size());
    }

    @Test
    public void signInCodeFillsInFromTheSms() throws Exception {
        startServer();
        main = startApp();
        type(main, R.id.input_phone, "9121234567");
        click(main, R.id.req_code_btn);
        waitForScreen(main, VerificationFragment.class);
        // The code comes in an SMS and is filled in and submitted without typing, which reaches
        // the vehicle list.
        receiveSms("+9810008284", "کد تایید: " + server.lastCode("98 9121234567"));
        waitForScreen(main, SelectDeviceFragment.class);
    }

    @Test
    public void smsSentAndDeliveredAreTold() throws Exception {
        live();
        SMSProtocol.sendCommand("12345678", "poweron", "+9830000001", main);
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The shadow keeps the last text's sent and delivery intents; firing each with RESULT_OK
        // gives the reports the radio would send.
        sms.getSentIntent().send(main, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS sent", toast());
        sms.getDeliveryIntent().send(main, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS delivered", toast());
    }

    @Test
    public void ageLabelsRefreshEveryMinuteAndTheCodeExpires() throws Exception {
        live();
        server.report(imei, 35.7, 51.4, 0, 0, 12f, 0, 0);
        waitFor(() -> text(R.id.time_txt).startsWith("Updated "));
        ((TextView) main.findViewById(R.id.time_txt)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(text(R.id.time_txt).startsWith("Updated "));

        openOption(main, "Log out");
        type(main, R.id.input_phone, "9121234567");
        click(main, R.id.req_code_btn);
        waitForScreen(main, VerificationFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Log in (04:58)", text(R.id.send_code_btn));
        // Five more minutes of looper time expire the code, and the app returns to phone entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitForScreen(main, PhoneVerifyFragment.class);
    }
}
