/*
 * On every connectivity broadcast this re-runs ApplicationLoader's internet check; the intent
 * itself is not read.
 */
package ir.selnora.selnora.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationLoader.isInternetAvailable();
    }


}
