/*
 * Shows a no-title dialog whose only content is the given text, with a back button that dismisses
 * it.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import ir.selnora.selnora.R;

public class ShowReportDialog {
    private Activity activity;
    private Dialog dialog;

    /**
     * Each call builds a new Dialog and replaces the stored reference, so only the latest one is
     * reachable through the field. Earlier dialogs are closed only by their own back button.
     */
    public void showDialog(final Activity _activity, String txtReport) {
        activity = _activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_showreport);

        TextView txt = dialog.findViewById(R.id.text_dialog);
        txt.setText(txtReport);

        ImageButton backBtn = dialog.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
