package ir.selnora.selnora.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST service against the tracking server. The address is the system property
 * selnora.server, by default this machine's port 8080. The user_id and api_key stored when the
 * service is built go with every request, so the service is built again after a login or logout.
 * Callbacks run on the main thread.
 */
public class ServiceGenerator {

    private static ServiceGenerator instance;

    public static ServiceGenerator getInstance() {
        if (instance == null)
            instance = new ServiceGenerator();
        return instance;
    }

    public static String getServerAddress() {
        return System.getProperty("selnora.server", "http://127.0.0.1:8080/");
    }

    public <S> S createService(Class<S> serviceClass, Context context) {
        final String userId = SharedPreferenceHelper.getSharedPreferenceString("user_id", null);
        final String apiKey = SharedPreferenceHelper.getSharedPreferenceString("api_key", null);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            if (userId != null && apiKey != null)
                request.header("userid", userId).header("apikey", apiKey);
            return chain.proceed(request.build());
        }).build();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        Cache.retrofit = new Retrofit.Builder()
                .baseUrl(getServerAddress())
                .client(client)
                .callbackExecutor(mainThread::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return Cache.retrofit.create(serviceClass);
    }
}
