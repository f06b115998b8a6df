/*
 * Applies the user's UI language. setLanguage saves it to shared preferences and to Cache.
 * setLocale builds a context for the cached language. setNewLocale saves and applies a language,
 * then restarts LaunchActivity in a fresh task so every screen reloads with the new resources.
 */
package ir.selnora.selnora.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import ir.selnora.selnora.ui.LaunchActivity;

import java.util.Locale;

public class LocaleHelper {

    public static void setLanguage(String language) {
        SharedPreferenceHelper.setSharedPreferenceString("language",language);
        Cache.setLanguage(language);
    }

    public static Context setLocale(Context context) {
        return updateResources(context, Cache.getLanguage());
    }

    public static void setNewLocale(String language, Activity activity) {
        LocaleHelper.setLanguage(language);
        // Applied to Cache.context, not to the activity, so Cache.context must be non-null here.
        LocaleHelper.updateResources(Cache.context,language);
        Intent refresh = new Intent(activity, LaunchActivity.class);
        // The "language" extra marks this launch as a restart after a language change.
        refresh.putExtra("language","true");
        activity.startActivity(refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Also changes the JVM default locale, which affects formatting across the whole process.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        Log.d("TAGGGG", language);
        // On Lollipop and later a new configured context is returned and the passed context is
        // left untouched. On older versions the resources are updated in place and the same
        // context is returned. In both cases callers must use the returned context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("TAGGGG", "1");
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            Log.d("TAGGGG", "2");
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return context;
    }
}
