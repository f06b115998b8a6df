/*
 * Application class built on Sugar ORM's SugarApp. It wraps the base context in the stored
 * language before anything else runs, enables MultiDex, and re-applies that language whenever the
 * device configuration changes.
 */
package ir.selnora.selnora.core;

import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.orm.SugarApp;

public class MyApplication extends SugarApp {

    @Override
    protected void attachBaseContext(Context base) {
        // The locale-wrapped context must be passed to super so the application's resources use
        // the locale from Cache.getLanguage from the start.
        super.attachBaseContext(LocaleHelper.setLocale(base));
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-apply the stored language after a configuration change
        getResources().updateConfiguration(LocaleHelper.setLocale(this).getResources().getConfiguration(), getResources().getDisplayMetrics());
    }

}
