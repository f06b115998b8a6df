/*
 * Exercises sign-in and what follows it: restoring a saved session, the checks on phone numbers
 * and verification codes, choosing among several server instances, switching language with a
 * restart, and the form for registering a device. State goes through SharedPreferenceHelper
 * (api_key, instance, user_id, language), through Cache and through the SocketController
 * singleton. A forged api_key is used more than once to force the app back to PhoneVerifyFragment.
 */
package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.fragment.CheckDeviceFragment;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.OptionsFragment;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;
import ir.selnora.selnora.ui.fragment.SelectDeviceFragment;
import ir.selnora.selnora.ui.fragment.SelectInstanceFragment;
import ir.selnora.selnora.ui.fragment.VerificationFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in, the saved session, the language and registering a device. */
public class SignInJobsTest extends AppTestCase {

    @Test
    public void savedSessionResumesAndABadKeySignsInAgain() throws Exception {
        dashboard();
        // a new process: the instance stored at login is read back, so the socket opens again
        LaunchActivity main = restartApp();
        assertTrue(current(main) instanceof DashboardFragment);
        waitFor(() -> SocketController.getInstance().isOpen());
        // After the restart the socket address is rebuilt from the stored instance and has to end
        // in "/socket".
        assertTrue(Cache.SOCKET_ADDRESS.endsWith("/socket"));
        // The user name is refreshed from the server after the restart, and Cache must then hold
        // exactly the one registered device.
        waitFor(() -> SharedPreferenceHelper.getSharedPreferenceString("username", "").equals("Ms Ali Rezaei"));
        assertEquals(1, Cache.devices.size());

        SharedPreferenceHelper.setSharedPreferenceString("api_key", "forged");
        LaunchActivity again = restartApp();
        waitForScreen(again, PhoneVerifyFragment.class);
    }

    @Test
    public void languageChoiceRestartsInThatLanguage() throws Exception {
        startServer();
        LaunchActivity main = startApp();
        click(main, R.id.language_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.pashto).performClick();
        dialog.findViewById(R.id.select_btn).performClick();
        Intent restart = nextScreen();
        // The restart intent marks the language change with the string "true"; launching it has to
        // show the toast and apply the stored code "ps".
        assertEquals("true", restart.getStringExtra("language"));
        LaunchActivity restarted = launchMain(restart);
        assertEquals("Language changed", toast());
        assertEquals("ps", SharedPreferenceHelper.getSharedPreferenceString("language", ""));
        // The language button must show the chosen language's own label, and the locale of the
        // restarted resources must be "ps".
        assertEquals("\u067e\u0634\u062a\u0648", ((Button) restarted.findViewById(R.id.language_btn)).getText().toString());
        assertEquals("ps", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void languageFromMoreRestartsOnMore() throws Exception {
        LaunchActivity main = dashboard();
        openOption(main, "Language");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.arabic).performClick();
        // Picking Arabic from More confirms with image_btn, which closes the dialog; the restart
        // must then open on the options screen.
        dialog.findViewById(R.id.image_btn).performClick();
        assertFalse(dialog.isShowing());
        LaunchActivity restarted = launchMain(nextScreen());
        assertEquals("Language changed", toast());
        assertEquals("ar", SharedPreferenceHelper.getSharedPreferenceString("language", ""));
        assertEquals("ar", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(current(restarted) instanceof OptionsFragment);
        click(restarted, R.id.dashboardTab);
        assertEquals("Vehicle 12345678", ((TextView) restarted.findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void phoneNumberRules() throws Exception {
        // Points the app at a local port where the test expects nothing to answer, so a valid
        // number must bring up the connection dialog and leave the user on the phone screen.
        System.setProperty("selnora.server", "http://127.0.0.1:9/");
        LaunchActivity main = startApp();
        type(main, R.id.input_phone, "12");
        click(main, R.id.req_code_btn);
        assertEquals("Invalid phone number", toast());
        // a valid number while the server can't be reached
        type(main, R.id.input_phone, "09121234567");
        click(main, R.id.req_code_btn);
        assertEquals("Check your internet connection", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertTrue(current(main) instanceof PhoneVerifyFragment);
    }

    @Test
    public void aServerErrorGivesTheCodeButtonBack() throws Exception {
        startServer();
        // A path the server doesn't serve makes the code request fail, and the test then waits for
        // the button to be enabled again.
        System.setProperty("selnora.server", server.url() + "gone/");
        LaunchActivity main = startApp();
        type(main, R.id.input_phone, "9121234567");
        click(main, R.id.req_code_btn);
        waitFor(() -> main.findViewById(R.id.req_code_btn).isEnabled());
        assertTrue(current(main) instanceof PhoneVerifyFragment);
    }

    @Test
    public void codeIsCheckedAndOneOfSeveralInstancesIsChosen() throws Exception {
        startServer("00001", "00002");
        LaunchActivity main = startApp();
        type(main, R.id.input_phone, "9121234567");
        click(main, R.id.req_code_btn);
        waitForScreen(main, VerificationFragment.class);
        type(main, R.id.verifyCode0, "123");
        click(main, R.id.send_code_btn);
        // Three digits are refused locally because codes have five.
        assertEquals("The code has 5 digits", toast());
        String code = server.lastCode("98 9121234567");
        // Chooses a wrong code that surely differs from the real one: if the sent code is 11111 it
        // types 22222, otherwise 11111.
        type(main, R.id.verifyCode0, code.equals("11111") ? "22222" : "11111");
        click(main, R.id.send_code_btn);
        // A wrong code clears the field and leaves the send button enabled for another try.
        waitFor(() -> ((EditText) main.findViewById(R.id.verifyCode0)).getText().length() == 0);
        assertTrue(main.findViewById(R.id.send_code_btn).isEnabled());

        type(main, R.id.verifyCode0, code);
        click(main, R.id.send_code_btn);
        waitForScreen(main, SelectInstanceFragment.class);
        RecyclerView instances = main.findViewById(R.id.instance_list);
        assertEquals(2, instances.getAdapter().getItemCount());
        waitFor(() -> instances.getChildCount() == 2);
        assertNotEquals(((TextView) instances.getChildAt(0).findViewById(R.id.instance_name)).getText().toString(),
                ((TextView) instances.getChildAt(1).findViewById(R.id.instance_name)).getText().toString());
        // the code was replaced by a newer one meanwhile: the sign-in goes back to the phone
        Cache.api.verifyPhone("98 9121234567", "mobile").execute();
        instances.getChildAt(1).findViewById(R.id.instance_item).performClick();
        waitForScreen(main, PhoneVerifyFragment.class);

        // leaving the code screen before the answer comes drops that answer
        type(main, R.id.input_phone, "9121234567");
        click(main, R.id.req_code_btn);
        waitForScreen(main, VerificationFragment.class);
        type(main, R.id.verifyCode0, server.lastCode("98 9121234567"));
        // Both clicks run while the test holds the server's monitor, so the user has already gone
        // back before the answer to the sent code is handled; settle() then lets that answer
        // arrive, and the phone screen must stay.
        synchronized (server) {
            click(main, R.id.send_code_btn);
            click(main, R.id.back_to_phone_fragment);
        }
        settle();
        assertTrue(current(main) instanceof PhoneVerifyFragment);

        signIn(main, "9121234567");
        waitForScreen(main, SelectInstanceFragment.class);
        RecyclerView again = main.findViewById(R.id.instance_list);
        waitFor(() -> again.getChildCount() == 2);
        again.getChildAt(1).findViewById(R.id.instance_item).performClick();
        waitForScreen(main, SelectDeviceFragment.class);
        // Choosing the second instance stores "00002", and user_id is that instance followed by
        // the phone, "00002" + "98 9121234567".
        assertEquals("00002", SharedPreferenceHelper.getSharedPreferenceString("instance", ""));
        assertEquals("0000298 9121234567", SharedPreferenceHelper.getSharedPreferenceString("user_id", ""));
        assertNotNull(SharedPreferenceHelper.getSharedPreferenceString("api_key", null));
        waitFor(() -> SocketController.getInstance().isOpen());
    }

    @Test
    public void deviceRegistrationRules() throws Exception {
        startServer();
        LaunchActivity main = startApp();
        click(main, R.id.check_device_fragment);
        waitForScreen(main, CheckDeviceFragment.class);
        // Both phone inputs must be laid out with a width above zero when the screen opens.
        assertTrue(main.findViewById(R.id.input_phone).getWidth() > 0 && main.findViewById(R.id.input_master).getWidth() > 0);
        // Each case has one bad field: a 7-digit serial (8 or 10 are allowed), a 2-digit SIM
        // number, then a 2-digit master number. The last case leaves serial and SIM valid, so only
        // the master field is retyped afterwards.
        String[][] cases = {{"1234567", "9350000000", "9121234567", "The serial has 8 or 10 digits"},
                {"1234567890", "93", "9121234567", "Invalid SIM phone number"},
                {"1234567890", "9350000000", "91", "Invalid master phone number"}};
        for (String[] c : cases) {
            type(main, R.id.input_imei, c[0]);
            type(main, R.id.input_phone, c[1]);
            type(main, R.id.input_master, c[2]);
            click(main, R.id.req_code_btn);
            assertEquals(c[3], toast());
        }
        type(main, R.id.input_master, "9121234567");
        click(main, R.id.req_code_btn);
        waitForScreen(main, PhoneVerifyFragment.class);
        assertEquals("Device registered", toast());
        // A successful registration returns to the phone screen, and the server can then resolve
        // the 10-digit serial to an imei.
        assertNotNull(server.imeiOf("1234567890"));
        // the same serial again is refused and the form stays usable
        registerDeviceExpectingFailure(main);
    }

    /**
     * Registers the serial that was just registered; the button must be enabled again and the user
     * kept off the phone screen, which is how the refusal shows.
     */
    private void registerDeviceExpectingFailure(LaunchActivity main) {
        click(main, R.id.check_device_fragment);
        waitForScreen(main, CheckDeviceFragment.class);
        type(main, R.id.input_imei, "1234567890");
        type(main, R.id.input_phone, "9350000000");
        type(main, R.id.input_master, "9121234567");
        click(main, R.id.req_code_btn);
        waitFor(() -> main.findViewById(R.id.req_code_btn).isEnabled());
        assertFalse(current(main) instanceof PhoneVerifyFragment);
    }
}
