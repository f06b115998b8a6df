/*
 * Starts the app from its splash screen under Robolectric along three paths. A first start shows
 * the intro once and lands on phone sign-in. A refused permission ends with a toast and opens none
 * of the app's screens. A stored Arabic language setting is applied to the main screen. Each test
 * writes the "PREF" shared preferences before starting the splash.
 */
package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;

import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.ui.IntroActivity;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.SplashActivity;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start from the launcher. */
public class StartTest extends AppTestCase {

    @Test
    public void firstStartShowsIntroOnceThenPhoneSignIn() {
        app.getSharedPreferences("PREF", 0).edit().putString("enname", "Selnora").putString("language", "en").commit();
        Intent next = startFromSplash();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        IntroActivity intro = launch(IntroActivity.class, next);
        // Clicks the control labelled "Skip" found under the intro's window.
        find(intro.getWindow().getDecorView(), "Skip").performClick();
        // the intro is closed, so back does not return to it
        assertTrue(intro.isFinishing());
        LaunchActivity main = launchMain(nextScreen());
        assertTrue(current(main) instanceof PhoneVerifyFragment);
        AppCompatSpinner countries = main.findViewById(R.id.country_spinner);
        // The country picker must offer exactly three entries, and the code field must default to
        // +98.
        assertEquals(3, countries.getAdapter().getCount());
        assertEquals("+98", ((EditText) main.findViewById(R.id.country_code)).getText().toString());
        // A positive width shows that the phone field was laid out and not collapsed.
        assertTrue(main.findViewById(R.id.input_phone).getWidth() > 0);
        assertEquals("English", ((Button) main.findViewById(R.id.language_btn)).getText().toString());
        // The first-run flag is read with a default of true, so it can only be false if the start
        // stored it.
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean("firstrun", true));
        // the next start goes straight to the main screen
        assertEquals(LaunchActivity.class.getName(), startFromSplash().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionEndsTheApp() {
        app.getSharedPreferences("PREF", 0).edit().putString("enname", "Selnora").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Java fills the array with 0, which is PERMISSION_GRANTED for every entry; the next line
        // sets only the sixth entry to -1, PERMISSION_DENIED. PERMISSIONS must therefore hold at
        // least six names.
        int[] results = new int[PERMISSIONS.length];
        results[5] = -1;
        splash.onRequestPermissionsResult(1, PERMISSIONS, results);
        assertEquals("Selnora needs every permission to work", toast());
        // Advances the main looper by one second, so that any step the splash posted with a delay
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // Drains every started intent. Each one must either have no component or leave the app's
        // package, which proves the app opened none of its own screens.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            assertTrue(i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName()));
    }

    @Test
    public void storedLanguageIsAppliedOnStart() {
        app.getSharedPreferences("PREF", 0).edit().putString("language", "ar").commit();
        LaunchActivity main = startApp();
        // The first locale of the main screen's configuration must carry the stored language "ar".
        assertEquals("ar", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("\u0627\u0644\u0639\u0631\u0628\u06cc\u0647", ((Button) main.findViewById(R.id.language_btn)).getText().toString());
    }
}
