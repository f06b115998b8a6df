/*
 * Shows the splash screen with the app version, the stored help address and a logo chosen from the
 * stored English name, then requests permissions. If all are granted, it resets
 * Cache.isGetFirstInet and starts the internet check after 2000 ms; if any is denied, it shows a
 * toast and kills the process after the same delay. checkInternetCompleted picks the next screen:
 * IntroActivity on the first run when the English name is set, and LaunchActivity otherwise.
 */
package ir.selnora.selnora.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.ApplicationLoader;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.LocaleHelper;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.ui.component.MyToast;

/**
 * Splash screen shown on app start with version, help address and logo while permissions are requested
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * This delay in milliseconds is used both before the internet check and before the process
     * exits after a denial.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;


    private void checkForPermissions() {
        // Request code 1 is the only case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_WIFI_STATE}, 1);


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored language is read before super.attachBaseContext, so the wrapped context
        // already uses it.
        Cache.context = newBase;
        Cache.setLanguage(SharedPreferenceHelper.getSharedPreferenceString("language", ""));
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }

    public void checkInternetCompleted() {
        Log.d("0000000000000000","checkInternetCompleted");
        Intent mainIntent;
        // The firstrun flag defaults to true and is cleared before the intro starts, so the intro
        // is shown at most once. While Cache.ENNAME is empty, the app goes straight to
        // LaunchActivity and the flag stays set.
        if (SharedPreferenceHelper.getSharedPreferenceBoolean("firstrun", true) && !Cache.ENNAME.isEmpty()) {
            SharedPreferenceHelper.setSharedPreferenceBoolean("firstrun", false);
            mainIntent = new Intent(SplashActivity.this, IntroActivity.class);
        } else {
            mainIntent = new Intent(SplashActivity.this, LaunchActivity.class);
        }
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Crashlytics is set up only once per process, even if the splash is created again.
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }
        Cache.context = this;

        // All four typeface families get the same app font.
        Utility.setDefaultFont(this, "DEFAULT", Utility.getFont());
        Utility.setDefaultFont(this, "MONOSPACE", Utility.getFont());
        Utility.setDefaultFont(this, "SERIF", Utility.getFont());
        Utility.setDefaultFont(this, "SANS_SERIF", Utility.getFont());

        setContentView(R.layout.activity_splash);

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            LocaleHelper.setLocale(this);
            ((TextView) findViewById(R.id.version)).setText(Utility.getTransWithParams(R.string.version, pInfo.versionName));
            // Only one trailing slash is dropped, and only for display; Cache.HELP_ADDRESS keeps
            // the value as stored.
            Cache.HELP_ADDRESS = SharedPreferenceHelper.getSharedPreferenceString("help_address", "");
            if (Cache.HELP_ADDRESS.endsWith("/"))
                ((TextView) findViewById(R.id.url)).setText(Cache.HELP_ADDRESS.substring(0, Cache.HELP_ADDRESS.length() - 1));
            else
                ((TextView) findViewById(R.id.url)).setText(Cache.HELP_ADDRESS);

            Cache.ENNAME = SharedPreferenceHelper.getSharedPreferenceString("enname", "");

            ImageView logo = findViewById(R.id.logo);
            // getIdentifier returns 0 when no drawable matches the lowercased name, so the
            // layout's default logo stays.
            int imgId = this.getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", this.getPackageName());
            if (imgId > 0)
                logo.setImageDrawable(this.getResources().getDrawable(imgId));

            // Because the request sits inside the try, an exception in any step above skips it,
            // and nothing in this class then moves on from the splash.
            checkForPermissions();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {


        switch (requestCode) {
            case 1: {
                boolean isAllowAll = true;
                // An empty result array leaves isAllowAll true, so that case is handled as if
                // every permission was granted.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        Log.d(permissions[i], String.valueOf(grantResults[i]));
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                            isAllowAll = false;
                    }
                }
                if (isAllowAll) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // LaunchActivity runs its own internet check only while this flag is
                            // false.
                            Cache.isGetFirstInet = false;
                            ApplicationLoader.isInternetAvailable();

                        }
                    }, SPLASH_DISPLAY_LENGTH);


                } else {
                    MyToast.makeText(this, Utility.getTransWithParams(R.string.insufficient_permission, Cache.ENNAME), Toast.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The process is killed after the toast has been visible for the
                            // delay; System.exit follows the kill call.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    }, SPLASH_DISPLAY_LENGTH);
                }


                return;
            }
        }
    }

}
