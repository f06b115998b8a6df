package ir.selnora.selnora.ui.dialog;

import android.app.Activity;
import android.view.View;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Utility;

/**
 * Tells the user of a failure with one button that closes the dialog.
 */
public class ErrorDialog {

    public void showDialog(Activity activity, int messageRes) {
        MyAlertDialog dialog = new MyAlertDialog(activity);
        dialog.setTitle(Utility.getTrans(messageRes));
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, Utility.getTrans(R.string.ok));
        dialog.show();
    }
}
