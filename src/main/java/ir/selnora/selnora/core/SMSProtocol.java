package ir.selnora.selnora.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ir.selnora.selnora.core.model.Position;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commands sent by SMS to the server's SMS number while offline, and the device's answer to
 * getgps. A command SMS reads "<serial> <command>".
 */
public class SMSProtocol {

    public static void sendCommand(String serial, String command, String smsNumber, Context context) {
        SMSController.getInstance(context).sendSMS(serial + " " + command, smsNumber, false);
    }

    /**
     * Opens the phone's SMS app with the text addressed to the server's SMS number.
     */
    public static void showSMSIntent(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Cache.SMS_NUMBER));
        intent.putExtra("sms_body", text);
        context.startActivity(intent);
    }

    /**
     * Stores the position of a getgps answer ({"lat":…,"lon":…,"fixtime":…,"speed":…,"course":…,
     * "distance":…}, short enough for one SMS) as the default device's position, and hands it to
     * the device's listener as a live position. An answer that can't be read changes nothing.
     */
    public static void checkMessage(String json) {
        try {
            JSONObject answer = new JSONObject(json);
            if (Cache.defaultDevice == null)
                return;
            Position position = new Position();
            position.setImei(Cache.defaultDevice.getImei());
            position.setLat(answer.getDouble("lat"));
            position.setLon(answer.getDouble("lon"));
            position.setFixtime(answer.getLong("fixtime"));
            position.setSpeed(answer.optInt("speed"));
            position.setCourse((float) answer.optDouble("course", 0));
            position.setDistance(answer.optInt("distance"));
            position.save();
            Cache.defaultDevice.setPositionWithWebSocket(position);
            Cache.defaultDevice.save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
