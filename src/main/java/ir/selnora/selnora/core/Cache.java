/*
 * Holds process-wide state in static fields that screens and services share: the selected
 * instance's names and server addresses, the device list and default device, language, push token,
 * connectivity flags and speed thresholds. setInstance copies an Instance into the string fields.
 * setDefaultImei tells the socket server which device to track. The four fragment getters and
 * getSettings create their object on first use and return that same object afterwards, so fragment
 * state survives switching between screens.
 */
package ir.selnora.selnora.core;

import android.content.Context;
import android.content.SharedPreferences;

import ir.selnora.selnora.core.model.Device;
import ir.selnora.selnora.core.model.Instance;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.MapFragment;
import ir.selnora.selnora.ui.fragment.OptionsFragment;
import ir.selnora.selnora.ui.fragment.ServicesFragment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;

public class Cache {

    public static API api;
    private static SharedPreferences settings;
    private static final String PREFFILE = "PREF";

    /**
     * An empty string means no language was chosen, and getLanguage then falls back to
     * defaultLanguage.
     */
    private static String language = "";
    public static final String defaultLanguage = "fa";

    private static String defaultImei;
    public static Device defaultDevice;


    /**
     * Empty until setInstance runs. All seven are overwritten together from one Instance.
     */
    public static String INSTANCE = "";
    public static String FANAME = "";
    public static String ENNAME = "";
    public static String HELP_ADDRESS = "";
    public static String SOCKET_ADDRESS = "";
    public static String SMS_NUMBER = "";
    public static String CONTACTUS = "";
    public static String defaultMap = "";
    public static List<Device> devices;
    public static List<Instance> instances;
    public static List<String> selectedEvents;
    public static Context context;
    public static String fcmToken;
    public static boolean unreadAlert;
    public static String navigationType = MapFragment.noNavigation;
    public static int redSpeedThreshold;
    public static int yellowSpeedThreshold;
    public static boolean isGetFirstInet;
    public static boolean isInternetAccess;
    public static List<String> countriesList = new ArrayList<>();
    public static List<String> codesList = new ArrayList<>();
    public static List<String> hintsList = new ArrayList<>();
    public static long lastPositionUpdate;
    public static Retrofit retrofit;
    public static boolean exit;

    private static OptionsFragment optionsFragment;
    private static ServicesFragment servicesFragment;
    private static MapFragment mapFragment;
    private static DashboardFragment dashboardFragment;

    public static void setInstance(Instance instance) {
        INSTANCE = instance.getInstanceid();
        FANAME = instance.getFaname();
        ENNAME = instance.getEnname();
        HELP_ADDRESS = instance.getHelp_address();
        SOCKET_ADDRESS = instance.getSocket_address();
        SMS_NUMBER = instance.getSms_number();
        CONTACTUS = instance.getContactus();
    }

    /**
     * Example: language "" returns "fa", and "en" returns "en".
     */
    public static String getLanguage() {
        return language.isEmpty() ? defaultLanguage : language;
    }

    public static void setLanguage(String language) {
        Cache.language = language;
    }

    public static Position devicePosition() {
        if (defaultDevice == null)
            return null;
        return defaultDevice.getPosition();
    }

    /**
     * Created lazily. Every later call returns the same fragment instead of building a new one.
     */
    public static DashboardFragment getDashboardFragment() {
        if (dashboardFragment == null)
            dashboardFragment = new DashboardFragment();
        return dashboardFragment;
    }

    public static OptionsFragment getOptionsFragment() {
        if (optionsFragment == null)
            optionsFragment = new OptionsFragment();
        return optionsFragment;
    }

    public static ServicesFragment getServicesFragment() {
        if (servicesFragment == null)
            servicesFragment = new ServicesFragment();
        return servicesFragment;
    }

    public static MapFragment getMapFragment() {
        if (mapFragment == null)
            mapFragment = new MapFragment();
        return mapFragment;
    }

    /**
     * context must be set before the first call. Later calls return the cached preferences even if
     * context changes.
     */
    public static SharedPreferences getSettings() {
        if (settings == null)
            settings = context.getSharedPreferences(PREFFILE, Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Sends "track:" plus the imei only when the imei is non-null and differs from the current
     * one. Setting the same imei twice sends once, and null clears the default without sending
     * anything.
     */
    public static void setDefaultImei(String imei) {
        if (imei != null && !imei.equals(defaultImei))
            SocketController.getInstance().send("track:" + imei);
        defaultImei = imei;
    }

    public static String getDefaultImei() {
        return defaultImei;
    }

    public static boolean isMaster() {
        // The master flag is compared as the string "true". The result is false when there is no
        // default device.
        return defaultDevice != null && defaultDevice.getIsmaster().equals("true");
    }
}
