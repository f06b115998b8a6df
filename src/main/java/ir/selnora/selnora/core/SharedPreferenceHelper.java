/*
 * Wraps each typed read and write on Cache.getSettings(). Every setter commits with apply(), so
 * reads in this process see the new value at once while the disk write finishes in the background.
 */
package ir.selnora.selnora.core;

/**
 * Static access to the app's preference file (Cache.getSettings()). Cache.context must be set
 * before the first call. Doubles are kept as their raw long bits.
 */
public class SharedPreferenceHelper {

    public static String getSharedPreferenceString(String key, String defValue) {
        return Cache.getSettings().getString(key, defValue);
    }

    public static void setSharedPreferenceString(String key, String value) {
        Cache.getSettings().edit().putString(key, value).apply();
    }

    public static boolean getSharedPreferenceBoolean(String key, boolean defValue) {
        return Cache.getSettings().getBoolean(key, defValue);
    }

    public static void setSharedPreferenceBoolean(String key, boolean value) {
        Cache.getSettings().edit().putBoolean(key, value).apply();
    }

    public static int getSharedPreferenceInt(String key, int defValue) {
        return Cache.getSettings().getInt(key, defValue);
    }

    public static void setSharedPreferenceInt(String key, int value) {
        Cache.getSettings().edit().putInt(key, value).apply();
    }

    public static double getSharedPreferenceDouble(String key, double defValue) {
        // A key never written returns defValue exactly, because its bits go in as the long default
        // and come back unchanged; a key holding a String or int instead makes getLong throw
        // ClassCastException.
        return Double.longBitsToDouble(Cache.getSettings().getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    public static void setSharedPreferenceDouble(String key, double value) {
        // Raw bits keep -0.0 and NaN as they are; for example, 1.5 is stored as the long
        // 0x3FF8000000000000.
        Cache.getSettings().edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static void remove(String key) {
        // After removal, each getter returns its defValue for that key.
        Cache.getSettings().edit().remove(key).apply();
    }
}
