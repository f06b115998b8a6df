/*
 * Runs one app-wide countdown whose behaviour depends on a type string. For verification it shows
 * the remaining mm:ss on the verification submit button and opens the phone-verify screen when
 * time runs out. For dashboard and map it refreshes that screen's time label at each finish and
 * restarts, so it repeats indefinitely. Callers create it through getInstance, which cancels any
 * previous timer, and then call start() themselves.
 */
package ir.selnora.selnora.ui.component;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.MapFragment;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;
import ir.selnora.selnora.ui.fragment.VerificationFragment;

import java.util.concurrent.TimeUnit;

public class Timer extends CountDownTimer {

    private Context context;
    private static Timer instance;
    public static final String TYPE_VERIFICATION = "verification", TYPE_UPDATEMAP = "map", TYPE_UPDATEDASHBOARD = "dashboard";
    /**
     * This is static, so both callbacks switch on the type of the most recently constructed timer.
     */
    private static String fragment;

    private Timer(long millisInFuture, long countDownInterval, Context context, String type) {
        super(millisInFuture, countDownInterval);
        this.context = context;
        fragment = type;

        instance = this;
    }

    /**
     * Cancelling first keeps only one countdown running; the new timer is returned unstarted.
     */
    public static Timer getInstance(long millisInFuture, long countDownInterval, Context context, String type) {
        if (instance != null) {
            instance.cancel();
        }
        instance = new Timer(millisInFuture, countDownInterval, context, type);
        return instance;
    }

    @Override
    public void onFinish() {
        switch (fragment) {
            case TYPE_VERIFICATION:
                FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
                break;
            case TYPE_UPDATEDASHBOARD:
                Log.e("TIMER", "UPDATEDASHBOARD");
                DashboardFragment.updateTimeLabel();
                // Calling start() again from onFinish reruns the same duration, which turns the
                // countdown into a periodic refresh.
                start();
                break;
            case TYPE_UPDATEMAP:
                Log.e("TIMER", "UPDATEMAP");
                MapFragment.updateTimeLabel();
                start();
                break;
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Minutes and seconds are each taken modulo 60, so 125000 ms gives 02:05, and any time
        // past an hour wraps around.
        String text = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));
        switch (fragment) {
            case TYPE_VERIFICATION:
                VerificationFragment.submitBtn.setText(Utility.getTrans(R.string.login) + " (" + text + ")");
                break;
        }
    }

    /**
     * Returns the last timer created, or null if none has been created yet.
     */
    public static Timer getInstance() {
        return instance;
    }
}
