/*
 * Builds a no-title dialog from one fixed layout whose optional parts (input field, message, and
 * the yes, no and cancel buttons) appear only when the matching setter runs. Callers chain the
 * setters and end with show(). The dialog cannot be closed by back or an outside touch, so a
 * button or dismiss() is the way out. Every button wrapper dismisses the dialog before it calls
 * the caller's listener, and the one-argument button setters fill in a translated default label.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Utility;

public class MyAlertDialog {
    private Dialog dialog;
    private Typeface font;

    /**
     * The content view must be set before any setter runs, since every setter finds its views
     * inside this layout.
     */
    public MyAlertDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_layout);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Each call reveals the field and returns the view from the layout, and the caller reads the
     * typed text from that view.
     */
    public EditText getInput() {
        EditText input = dialog.findViewById(R.id.input1);
        input.setVisibility(View.VISIBLE);
        return input;
    }


    public MyAlertDialog setCancelButton(final View.OnClickListener cancelClickListner, String cancel) {
        Button cancelbtn = dialog.findViewById(R.id.cancelbtn);
        RelativeLayout cancellayout = dialog.findViewById(R.id.cancellayout);
        cancellayout.setVisibility(View.VISIBLE);
        cancelbtn.setText(cancel);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the caller's listener runs, so a listener that opens
                // another dialog does not stack it on top of this one.
                dialog.dismiss();
                cancelClickListner.onClick(v);
            }
        });
        return this;
    }

    public MyAlertDialog setCancelButton(final View.OnClickListener cancelClickListner) {
        return setCancelButton(cancelClickListner, Utility.getTrans(R.string.surrend));
    }

    /**
     * Returns nothing, so unlike the button setters it cannot sit inside a call chain.
     */
    public void setMessage(String message) {
        TextView messageTv = dialog.findViewById(R.id.message);
        messageTv.setVisibility(View.VISIBLE);
        messageTv.setText(message);
    }

    public MyAlertDialog setNegativeButton(final View.OnClickListener negativeClickListner, String no) {
        Button nobtn = dialog.findViewById(R.id.nobtn);
        nobtn.setVisibility(View.VISIBLE);
        nobtn.setText(no);
        nobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                negativeClickListner.onClick(v);
            }
        });
        return this;
    }


    public MyAlertDialog setNegativeButton(final View.OnClickListener negativeClickListner) {
        return setNegativeButton(negativeClickListner, Utility.getTrans(R.string.cancel));
    }

    public MyAlertDialog setPositiveButton(final View.OnClickListener positiveClickListner, String yes) {
        Button yesbtn = dialog.findViewById(R.id.yesbtn);
        yesbtn.setVisibility(View.VISIBLE);
        yesbtn.setText(yes);
        yesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                positiveClickListner.onClick(v);
            }
        });
        return this;
    }


    public MyAlertDialog setPositiveButton(final View.OnClickListener positiveClickListner) {
        return setPositiveButton(positiveClickListner, Utility.getTrans(R.string.ok));
    }

    /**
     * The title view is never hidden or revealed here, so it shows whatever the layout gives it
     * until this sets its text.
     */
    public void setTitle(String title) {
        TextView tileTv = dialog.findViewById(R.id.title);
        tileTv.setText(title);
    }

    public MyAlertDialog show() {
        dialog.show();
        return this;
    }


}
