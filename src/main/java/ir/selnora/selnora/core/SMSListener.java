/*
 * Reads incoming SMS broadcasts and routes three kinds of message to LaunchActivity. A JSON reply
 * from the stored SMS number is passed on as "getgpsresult". A message from one of the listed
 * senders that contains the first marker phrase is split into title and message and launched as a
 * theft alert. A listed-sender message that contains the second marker phrase, while a
 * LaunchActivity is registered, fills the verification field and presses the send button. Only the
 * first decoded part of a message is examined.
 */
package ir.selnora.selnora.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ir.selnora.selnora.R;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.Timer;

import java.util.Arrays;
import java.util.List;

public class SMSListener extends BroadcastReceiver {

    /**
     * Static, so every receiver instance shares it. The code-fill path acts only when it holds a
     * LaunchActivity.
     */
    public static void setContext(Context context1) {
        context = context1;
    }

    private static Context context;

    private Timer timer;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Get the data (SMS data) bound to intent
        Bundle bundle = intent.getExtras();

        SmsMessage[] msgs;

        if (bundle != null) {
            // Retrieve the SMS Messages received
            Object[] pdus = (Object[]) bundle.get("pdus");
            // The array is sized to all parts, but only indexes 0 and 1 are filled below.
            msgs = new SmsMessage[pdus.length];
            Log.e("SMSListener", "onReceive");

            // Only the first two parts of the message are decoded
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The "format" extra (3gpp or 3gpp2) selects the PDU decoder.
                String format = bundle.getString("format");
                msgs[0] = SmsMessage.createFromPdu((byte[]) pdus[0], format);
                if (msgs.length > 1)
                    msgs[1] = SmsMessage.createFromPdu((byte[]) pdus[1], format);
            } else {
                msgs[0] = SmsMessage.createFromPdu((byte[]) pdus[0]);
                if (msgs.length > 1)
                    msgs[1] = SmsMessage.createFromPdu((byte[]) pdus[1]);
            }
            // The ten entries are 8-digit numbers, compared with the sender after normalization.
            List<String> withdrawSender_ir = Arrays.asList("10008284", "20006535", "00468181", "00110220", "10007119", "08880800", "44044444", "00300050", "00500070", "00500080");
            // The whole sender must match: only Iran's country code may stand before an 8-digit
            // number.
            String incomingSMSAddress = msgs[0].getOriginatingAddress().replaceFirst("^(\\+|00)?98(?=\\d{8}$)", "");

            // The server's SMS number answers a getgps command with the position as JSON.
            if (Cache.context == null)
                Cache.context = context;
            String smsNumber = SharedPreferenceHelper.getSharedPreferenceString("sms_number", "");
            // Needs a stored number of at least 8 characters that ends with the normalized sender,
            // and a body starting with "{". Example: a sender normalized to 8 digits matches any
            // stored number ending in those digits.
            if (smsNumber.length() >= 8 && smsNumber.endsWith(incomingSMSAddress) && msgs[0].getMessageBody().startsWith("{")) {
                Intent result = new Intent(context.getApplicationContext(), LaunchActivity.class);
                result.putExtra("getgpsresult", msgs[0].getMessageBody());
                // NEW_TASK is required when starting an activity from a receiver's context.
                // SINGLE_TOP with REORDER_TO_FRONT reuses a running LaunchActivity.
                result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(result);
            } else if (withdrawSender_ir.contains(incomingSMSAddress)) {
                if (msgs[0].getMessageBody().contains("هشدار سرقت")) {
                    String data = msgs[0].getMessageBody();
                    Intent launch_Capture_Activity = new Intent(context.getApplicationContext(), LaunchActivity.class);
                    // The title is the text before the marker phrase, and the message runs from
                    // the phrase to the end. Example: "X <phrase> Y" gives title "X " and message
                    // "<phrase> Y".
                    int separate_index = data.indexOf("هشدار سرقت");
                    String title = data.substring(0, separate_index);
                    String message = data.substring(separate_index);
                    launch_Capture_Activity.putExtra("title", title);
                    launch_Capture_Activity.putExtra("message", message);
                    launch_Capture_Activity.putExtra("theft", "true");
                    launch_Capture_Activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(launch_Capture_Activity);
                } else if (SMSListener.context != null && SMSListener.context instanceof LaunchActivity && msgs[0].getMessageBody().contains("\u06a9\u062f \u062a\u0627\u06cc\u06cc\u062f")) {
                    // Exactly two pieces are required. Example: "text: 12345" yields code "12345",
                    // while a body with two ": " separators splits into three pieces and is
                    // ignored.
                    String[] codes = msgs[0].getMessageBody().split(": ");
                    if (codes.length == 2) {
                        View view = ((LaunchActivity) SMSListener.context).findViewById(R.id.verifyCode0);
                        // If the code field is not found, for example because another screen is
                        // showing, nothing is filled or pressed.
                        if (view != null) {
                            ((EditText) view).setText(codes[1]);
                            ((Button) ((LaunchActivity) SMSListener.context).findViewById(R.id.send_code_btn)).performClick();
                        }
                    }
                }
            }
        }
    }


}
