package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.fragment.CheckDeviceFragment;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.GuaranteeFragment;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;
import ir.selnora.selnora.ui.fragment.PolicyFragment;
import ir.selnora.selnora.ui.fragment.SelectDeviceFragment;
import ir.selnora.selnora.ui.fragment.UserInfoFragment;
import ir.selnora.selnora.ui.fragment.VerificationFragment;

import org.junit.Test;

/** Issue 3: the app's own screens against the tracking server stand-in. */
public class SignInTest extends AppTestCase {

    @Test
    public void registerSignInAndSeeLivePosition() throws Exception {
        startServer();
        app.getSharedPreferences("PREF", 0).edit().putString("language", "en").commit();
        LaunchActivity main = launchMain(startFromSplash());
        waitForScreen(main, PhoneVerifyFragment.class);

        click(main, R.id.check_device_fragment);
        waitForScreen(main, CheckDeviceFragment.class);
        type(main, R.id.input_imei, "12345678");
        type(main, R.id.input_phone, "9350000000");
        type(main, R.id.input_master, "9121234567");
        click(main, R.id.req_code_btn);
        waitForScreen(main, PhoneVerifyFragment.class);
        assertNotNull(server.imeiOf("12345678"));

        type(main, R.id.input_phone, "9121234567");
        click(main, R.id.req_code_btn);
        waitForScreen(main, VerificationFragment.class);
        type(main, R.id.verifyCode0, server.lastCode("98 9121234567"));
        click(main, R.id.send_code_btn);
        waitForScreen(main, SelectDeviceFragment.class);
        RecyclerView list = main.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getItemCount());

        // the vehicle's first use: guarantee, then the owner's name
        click(main, R.id.device_item);
        waitForScreen(main, PolicyFragment.class);
        click(main, R.id.accept_policy_check);
        click(main, R.id.accept_policy_btn);
        waitForScreen(main, GuaranteeFragment.class);
        type(main, R.id.name_edt, "Ali Rezaei");
        type(main, R.id.plate_edit, "12B345");
        click(main, R.id.save_btn);
        waitForScreen(main, SelectDeviceFragment.class);
        waitFor(() -> main.findViewById(R.id.device_item) != null);
        click(main, R.id.device_item);
        waitForScreen(main, UserInfoFragment.class);
        type(main, R.id.name_edt, "Ali");
        type(main, R.id.lastname_edt, "Rezaei");
        ((android.widget.Spinner) main.findViewById(R.id.gender_spinner)).setSelection(1);
        click(main, R.id.submit_userinfo_btn);
        waitForScreen(main, DashboardFragment.class);

        String imei = server.imeiOf("12345678");
        waitFor(() -> SocketOpen.check());
        server.report(imei, 35.7, 51.4, 0, 90, 12.6f, 0, 1);
        server.report(imei, 35.701, 51.4, 63, 90, 12.6f, 0, 1);
        waitFor(() -> ((TextView) main.findViewById(R.id.speed)).getText().toString().contains("63"));
    }

    static class SocketOpen {
        static boolean check() {
            return ir.selnora.selnora.core.SocketController.getInstance().isOpen();
        }
    }
}
