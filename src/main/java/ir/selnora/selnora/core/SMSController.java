/*
 * Sends commands by SMS and reports the outcome with toasts. sendSMS sends the command either as a
 * binary data message to a fixed port or as a plain text message. It attaches broadcast intents
 * that the two inner receivers turn into sent/failed and delivered/not-delivered toasts.
 * SMSController is a lazily created singleton. The receivers are registered on its stored context
 * the first time a message goes out and then stay registered.
 */
package ir.selnora.selnora.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import ir.selnora.selnora.R;
import ir.selnora.selnora.ui.component.MyToast;

public class SMSController {
    private static SMSController instance;
    private BroadcastReceiver sendBroadcastReceiver = new SentReceiver();
    private BroadcastReceiver deliveryBroadcastReciever = new DeliverReceiver();
    private Context context;
    private boolean receiversRegistered;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    public SMSController(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept for the singleton's lifetime and is used to register
     * the receivers and show toasts.
     */
    public static SMSController getInstance(Context context) {
        if (instance == null)
            instance = new SMSController(context);
        return instance;
    }

    public void sendSMS(String command, String destinationAddress, boolean isSilent) {
        String sent = "SMS_SENT";
        String delivered = "SMS_DELIVERED";
        // The port is used only by silent sends, which go out as data messages.
        int port = 6734;
        Intent sendIntent = new Intent(sent);
        Intent deliveryIntent = new Intent(delivered);
        sendIntent.putExtra("command", command);
        PendingIntent sendPI = PendingIntent.getBroadcast(context, 0, sendIntent, 0);
        // Both PendingIntents are broadcasts whose actions match the receivers' filters registered
        // just below.
        PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, deliveryIntent, 0);
        // Registered once: the receivers answer every later send too.
        if (!receiversRegistered) {
            IntentFilter sendFilter = new IntentFilter(sent);
            context.registerReceiver(sendBroadcastReceiver, sendFilter);
            IntentFilter deliveryFilter = new IntentFilter(delivered);
            context.registerReceiver(deliveryBroadcastReciever, deliveryFilter);
            receiversRegistered = true;
        }
        SmsManager sms = SmsManager.getDefault();
        try {
            // Silent mode sends the command bytes as a data SMS. Otherwise the command goes out as
            // ordinary text.
            if (isSilent) {
                Log.e("sendDataSMS", command);
                sms.sendDataMessage(destinationAddress, null, (short) port, command.getBytes("US-ASCII"), sendPI, deliverPI);
            } else {
                Log.e("sendTextSMS", command);
                sms.sendTextMessage(destinationAddress, null, command, sendPI, deliverPI);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyToast.makeText(context, Utility.getTrans(R.string.sms_send_error), Toast.LENGTH_SHORT).show();
        }
    }

    class SentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs once per sent message. Result codes not listed here produce no toast.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    MyToast.makeText(context, Utility.getTrans(R.string.sms_sent), Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    MyToast.makeText(context, Utility.getTrans(R.string.sms_send_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    class DeliverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A delivery report arrives only if the network provides one. Only OK and CANCELED are
            // reported; other codes are ignored.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    MyToast.makeText(context, Utility.getTrans(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                    break;
                case Activity.RESULT_CANCELED:
                    MyToast.makeText(context, Utility.getTrans(R.string.sms_not_delivered), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
