package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;

import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.IntroActivity;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;

import org.junit.Test;

/** J1: the app's start from the launcher. */
public class StartTest extends AppTestCase {

    @Test
    public void firstStartShowsIntroThenPhoneSignIn() {
        app.getSharedPreferences("PREF", 0).edit().putString("enname", "Selnora").putString("language", "en").commit();
        Intent next = startFromSplash();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        IntroActivity intro = launch(IntroActivity.class, next);
        intro.findViewById(android.R.id.content).performClick();
        intro.onSkipPressed(null);
        Intent main = nextScreen();
        assertEquals(LaunchActivity.class.getName(), main.getComponent().getClassName());
        LaunchActivity launch = launchMain(main);
        assertTrue(FragmentHelper.getInstance(launch).getCurrentFragment() instanceof PhoneVerifyFragment);
        AppCompatSpinner countries = launch.findViewById(R.id.country_spinner);
        assertTrue(countries.getAdapter().getCount() > 0);
        assertEquals("+98", ((EditText) launch.findViewById(R.id.country_code)).getText().toString());
        assertEquals("English", ((Button) launch.findViewById(R.id.language_btn)).getText().toString());
        // the intro is shown once
        assertEquals(false, SharedPreferenceHelper.getSharedPreferenceBoolean("firstrun", true));
    }
}
