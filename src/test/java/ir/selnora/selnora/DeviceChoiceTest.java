/*
 * Covers the path from sign-in to the dashboard: the device list with its plan, the guarantee
 * policy and form the server asks for, and the owner's name form followed by the power cut
 * agreement. signedIn brings a fresh app to the device list with one registered device; the last
 * test takes the same steps but stops at the owner's details through untilOwnerDetails. Every
 * change of screen is awaited with waitForScreen, and Cache.isInternetAccess is switched to check
 * the offline case.
 */
package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.GuaranteeFragment;
import ir.selnora.selnora.ui.fragment.PolicyFragment;
import ir.selnora.selnora.ui.fragment.SelectDeviceFragment;
import ir.selnora.selnora.ui.fragment.UserInfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Choosing the vehicle, its guarantee and the owner's details. */
public class DeviceChoiceTest extends AppTestCase {

    /**
     * Starts the server and the app, registers device 12345678 with two phone numbers, signs in
     * with the second and waits for the list to draw a device row.
     */
    private LaunchActivity signedIn() throws Exception {
        startServer();
        LaunchActivity main = startApp();
        registerDevice(main, "12345678", "9350000000", "9121234567");
        signIn(main, "9121234567");
        waitForScreen(main, SelectDeviceFragment.class);
        waitFor(() -> main.findViewById(R.id.device_item) != null);
        return main;
    }

    @Test
    public void deviceListShowsThePlanAndAskedForGuaranteeOnlineOnly() throws Exception {
        LaunchActivity main = signedIn();
        assertTrue(((TextView) main.findViewById(R.id.device_plan)).getText().toString().startsWith("Plan valid until "));
        assertEquals("12345678", ((TextView) main.findViewById(R.id.device_serial)).getText().toString());
        // Offline, the guarantee form cannot be fetched, so choosing the device only toasts;
        // online it toasts and opens the policy.
        Cache.isInternetAccess = false;
        click(main, R.id.device_item);
        assertEquals("The guarantee form needs internet", toast());
        Cache.isInternetAccess = true;
        click(main, R.id.device_item);
        assertEquals("Fill in the guarantee form first", toast());
        waitForScreen(main, PolicyFragment.class);
    }

    @Test
    public void policyTextByLanguageAndTheGuaranteeForm() throws Exception {
        LaunchActivity main = signedIn();
        click(main, R.id.device_item);
        waitForScreen(main, PolicyFragment.class);
        // The policy text is read from the WebView's last loadDataWithBaseURL call, as
        // Robolectric's shadow records it.
        String policy = shadowOf((WebView) main.findViewById(R.id.policy_txt)).getLastLoadDataWithBaseURL().data;
        assertTrue(policy.contains("Guarantee terms"));
        View button = main.findViewById(R.id.accept_policy_btn_layout);
        // The accept button stays hidden until the checkbox is ticked.
        assertTrue(button.getVisibility() != View.VISIBLE);
        click(main, R.id.accept_policy_check);
        assertEquals(View.VISIBLE, button.getVisibility());
        click(main, R.id.accept_policy_btn);
        waitForScreen(main, GuaranteeFragment.class);
        type(main, R.id.name_edt, "Ali Rezaei");
        click(main, R.id.save_btn);
        // A name alone is refused; once the plate is typed the form saves and the app returns to
        // the device list.
        assertEquals("Fill in every field", toast());
        type(main, R.id.plate_edit, "12B345");
        click(main, R.id.save_btn);
        waitForScreen(main, SelectDeviceFragment.class);
        waitFor(() -> main.findViewById(R.id.device_item) != null);
        // the server no longer asks for it, so the vehicle goes on to the owner's details
        click(main, R.id.device_item);
        waitForScreen(main, UserInfoFragment.class);
    }

    @Test
    public void ownerDetailsAreCheckedStoredAndAgreementOffered() throws Exception {
        startServer();
        LaunchActivity main = startApp();
        registerDevice(main, "12345678", "9350000000", "9121234567");
        signIn(main, "9121234567");
        untilOwnerDetails(main);
        // An empty form is refused for the name first, then for the last name, one toast at a
        // time.
        click(main, R.id.submit_userinfo_btn);
        assertEquals("Enter your name", toast());
        type(main, R.id.name_edt, "Ali");
        click(main, R.id.submit_userinfo_btn);
        assertEquals("Enter your last name", toast());
        type(main, R.id.lastname_edt, "Rezaei");
        click(main, R.id.submit_userinfo_btn);
        waitForScreen(main, DashboardFragment.class);
        // The stored user name combines a title with the first and last names.
        assertEquals("Mr Ali Rezaei", SharedPreferenceHelper.getSharedPreferenceString("username", ""));

        // The dialog shown after saving is the power cut agreement; its yes button starts an
        // SENDTO intent whose body repeats the dialog title.
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertEquals("Power cut agreement of سلنورا 00001", ((TextView) agreement.findViewById(R.id.title)).getText().toString());
        // Clears the recorded activity starts, so the next read is the SMS intent from this yes.
        shadowOf(app).clearNextStartedActivities();
        agreement.findViewById(R.id.yesbtn).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+9830000001", sms.getDataString());
        assertEquals("Power cut agreement of سلنورا 00001", sms.getStringExtra("sms_body"));

        // with the details stored, choosing the vehicle again goes straight to its dashboard
        openOption(main, "Change vehicle");
        waitForScreen(main, SelectDeviceFragment.class);
        waitFor(() -> main.findViewById(R.id.device_item) != null);
        click(main, R.id.device_item);
        waitForScreen(main, DashboardFragment.class);
    }
}
