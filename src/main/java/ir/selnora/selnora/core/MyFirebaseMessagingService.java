/*
 * Turns incoming push messages into system notifications and creates the channels they use.
 * onMessageReceived takes the title and body from the notification part and passes the data keys
 * to sendNotification. sendNotification builds either a normal notification or a theft alarm; the
 * alarm raises the notification volume to maximum and cannot be cleared by the user. onNewToken
 * stores the new token and creates both channels. sendNotification is static, so other code can
 * raise the same notifications with its own context.
 */
package ir.selnora.selnora.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.selnora.selnora.R;
import ir.selnora.selnora.ui.LaunchActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static String TAG = "MyFirebaseMsgService";

    /**
     * eventId must be non-null; an empty string means no event. ENNAME is reloaded from the
     * "enname" preference on each call, so the icon and action labels use the stored name even if
     * setInstance has not run in this process.
     */
    public static void sendNotification(Context context, String messageBody, String messageTitle, boolean theft, String imei, String eventId) {
        if (Cache.context == null)
            Cache.context = context;
        Cache.ENNAME = SharedPreferenceHelper.getSharedPreferenceString("enname", "");
        LocaleHelper.setLocale(Cache.context);

        Intent intent = new Intent(context, LaunchActivity.class);
        intent.putExtra("imei", imei);
        if(!eventId.isEmpty())
            intent.putExtra("eventid", eventId);
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing LaunchActivity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The request code comes from the current time cut to an int. Each notification therefore
        // gets its own PendingIntent, and its imei and eventid extras are not replaced by those of
        // an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, context.getResources().getString(R.string.channel_id));

        // Looks up a drawable named after the lowercased ENNAME, e.g. "Abc" becomes "abc".
        // getIdentifier returns 0 when no such drawable exists, and the app icon is then used.
        int icon = context.getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", context.getPackageName());
        if (icon == 0)
            icon = R.drawable.icon;


        if (!theft) {
            NotificationCompat.Action disAlarmNot = new NotificationCompat.Action.Builder(R.drawable.ic_checked,
                    Utility.getTrans(R.string.login_to) + Cache.ENNAME, pendingIntent).build();
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSmallIcon(icon)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setChannelId(context.getResources().getString(R.string.channel_id))
                    .addAction(disAlarmNot);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both branches post with id 0, so each new notification replaces the one shown
            // before.
            notificationManager.notify(0, notificationBuilder.build()/* ID of notification */);
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            // Forces the normal ringer mode and sets the notification stream to its maximum
            // volume. Flag 0 shows no volume UI.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            NotificationCompat.Action disAlarmNot = new NotificationCompat.Action.Builder(R.drawable.ic_checked, Utility.getTrans(R.string.disalarm_login) + Cache.ENNAME, pendingIntent).build();
            Uri alramSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);
            notificationBuilder.setSmallIcon(icon)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setSound(alramSound)
                    .setContentIntent(pendingIntent)
                    .setChannelId(context.getResources().getString(R.string.channel_id) + "_theft")
                    .addAction(disAlarmNot);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the alarm through "clear all", and FLAG_INSISTENT repeats its
            // sound until the notification is opened or cancelled.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_INSISTENT;
            notificationManager.notify(0, notification/* ID of notification */);
        }
    }

    public void createNotificationChannel(@NonNull Context context) {
        // From API 26 the channel fixes sound and importance, and the builder's sound and
        // vibration apply only on older versions. Creating a channel that already exists does not
        // change its sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            String channelId = context.getString(R.string.channel_id);
            String name = context.getString(R.string.channel_id);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(defaultSoundUri, att);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);


            // Builds the URI with the service's own application context, not with the context
            // parameter.
            Uri alramSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.alarm);
            String channelId_theft = context.getString(R.string.channel_id) + "_theft";
            String name_theft = context.getString(R.string.channel_id) + "_theft";
            NotificationChannel mChannel_theft = new NotificationChannel(channelId_theft, name_theft, NotificationManager.IMPORTANCE_HIGH);
            mChannel_theft.setSound(alramSound, att);
            mChannel_theft.enableLights(true);
            mChannel_theft.enableVibration(true);
            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel_theft);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, remoteMessage.getData().toString());
        // Only data messages that carry an "imei" key are shown; all others are only logged. Such
        // messages must also carry a notification part, because the title and body are read from
        // it.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("imei")) {
            String messageTitle = remoteMessage.getNotification().getTitle();
            String messageBody = remoteMessage.getNotification().getBody();
            // A theft alarm is chosen when the "theft" key is present, whatever its value.
            if(remoteMessage.getData().containsKey("eventid"))
                sendNotification(this, messageBody, messageTitle, remoteMessage.getData().containsKey("theft"), remoteMessage.getData().get("imei"),
                        remoteMessage.getData().get("eventid"));
            else
                sendNotification(this, messageBody, messageTitle, remoteMessage.getData().containsKey("theft"), remoteMessage.getData().get("imei"),"");
        }
    }

    @Override
    public void onNewToken(String fcmToken) {
        try {
            Log.e("onTokenRefresh", "token refreshed");
            // The token goes both to Cache and to preferences. The channels are created here too.
            Cache.fcmToken = fcmToken;
            SharedPreferenceHelper.setSharedPreferenceString("fcmToken",fcmToken);
            createNotificationChannel(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
