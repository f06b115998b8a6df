/*
 * Shows a titled message dialog whose body can be extended with views supplied by the caller. The
 * public button and layout let callers change the confirm behaviour or add content once showDialog
 * has built the dialog.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.selnora.selnora.R;
import ir.selnora.selnora.ui.component.CustomFontButton;

public class ConfigDialog {

    private Dialog dialog;
    public TextView dialogButton;
    public LinearLayout dialogLayout;

    /**
     * Requires showDialog first, since dialogLayout is null until then; each view is added filling
     * the layout's width and height.
     */
    public void addView(View v) {
        dialogLayout.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    public void showDialog(Activity activity, String title, String content) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_config);
        TextView text = dialog.findViewById(R.id.text_dialog);
        text.setText(content);
        dialogLayout = dialog.findViewById(R.id.dialog_layout);

        dialogButton = dialog.findViewById(R.id.btn_dialog);
        // The default action only closes the dialog; because the field is public, callers may
        // replace this listener after showDialog.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        CustomFontButton btn_title = dialog.findViewById(R.id.btn_title);
        btn_title.setText(title);

        // Back closes the dialog in the same way as the main button.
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
