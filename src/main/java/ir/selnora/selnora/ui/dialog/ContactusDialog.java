/*
 * Shows the cached contact text in a dialog, swapping its type tokens for translated labels and
 * rendering the result as HTML.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Instance;

public class ContactusDialog {

    private Dialog dialog;
    private Activity activity;

    public void showDialog(Activity a, String title) {
        activity = a;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contactus);
        // Type tokens are replaced first, and then each '|' becomes <br/>, so each '|'-separated
        // entry appears on its own line once rendered.
        String parsed_text = Cache.CONTACTUS
                .replace(Instance.TYPE_EMAIL, Utility.getTrans(R.string.email))
                .replace(Instance.TYPE_TELEGRAM, Utility.getTrans(R.string.telegram))
                .replace(Instance.TYPE_TELEPHONE, Utility.getTrans(R.string.telephone))
                .replace(Instance.TYPE_WEBSITE, Utility.getTrans(R.string.website))
                .replace("|", "<br/>");
        TextView text = dialog.findViewById(R.id.text_dialog);
        // Html.fromHtml interprets the markup, so tags in the cached text are rendered rather than
        // shown literally.
        text.setText(Html.fromHtml(parsed_text));

        ImageButton buttonn = dialog.findViewById(R.id.back_btn);
        buttonn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
