package ir.selnora.selnora.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.SplashActivity;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Start-up state: the REST service, the instance stored at the last login, the country lists, and
 * whether the tracking server can be reached.
 */
public class ApplicationLoader {

    /**
     * Country name, dialling code and a sample number, in the order of the country spinners.
     */
    private static final String[][] COUNTRIES = {
            {"Iran (+98)", "98", "9121234567"},
            {"Afghanistan (+93)", "93", "701234567"},
            {"Iraq (+964)", "964", "7901234567"},
    };

    /** One client for every check, so its connections and threads are shared. */
    private static final OkHttpClient client = new OkHttpClient();

    public static void init() {
        Cache.api = ServiceGenerator.getInstance().createService(API.class, Cache.context);
        Cache.INSTANCE = SharedPreferenceHelper.getSharedPreferenceString("instance", "");
        Cache.FANAME = SharedPreferenceHelper.getSharedPreferenceString("faname", "");
        Cache.ENNAME = SharedPreferenceHelper.getSharedPreferenceString("enname", "");
        Cache.HELP_ADDRESS = SharedPreferenceHelper.getSharedPreferenceString("help_address", "");
        Cache.SMS_NUMBER = SharedPreferenceHelper.getSharedPreferenceString("sms_number", "");
        Cache.SOCKET_ADDRESS = SharedPreferenceHelper.getSharedPreferenceString("socket_address", "");
        Cache.CONTACTUS = SharedPreferenceHelper.getSharedPreferenceString("contactus", "");
        Cache.fcmToken = SharedPreferenceHelper.getSharedPreferenceString("fcmToken", null);
        Cache.countriesList.clear();
        Cache.codesList.clear();
        Cache.hintsList.clear();
        for (String[] country : COUNTRIES) {
            Cache.countriesList.add(country[0]);
            Cache.codesList.add(country[1]);
            Cache.hintsList.add(country[2]);
        }
    }

    /**
     * Checks on a background thread that there is a network and that the tracking server answers,
     * then on the main thread sets Cache.isInternetAccess and tells the screen in Cache.context:
     * SplashActivity moves on; LaunchActivity opens or closes the live socket.
     */
    public static void isInternetAvailable() {
        final Context context = Cache.context;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        final boolean connected = network != null && network.isConnected();
        new Thread(() -> {
            boolean answered = false;
            if (connected) {
                try (Response response = client.newCall(new Request.Builder().url(ServiceGenerator.getServerAddress()).build()).execute()) {
                    answered = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            final boolean online = answered;
            new Handler(Looper.getMainLooper()).post(() -> {
                Cache.isInternetAccess = online;
                if (context instanceof SplashActivity) {
                    ((SplashActivity) context).checkInternetCompleted();
                } else if (context instanceof LaunchActivity) {
                    if (online)
                        SocketController.getInstance().connectWebSocket(context);
                    else
                        SocketController.getInstance().closeSocket();
                }
            });
        }).start();
    }
}
