/*
 * Shows a non-cancelable radio list of languages and keeps the code of the checked one for the
 * caller to read through getLanguage. showDialog first loads the cached code and checks the
 * matching button, and later checks rewrite the code through the listener's id-to-code switch.
 * Acting on the choice and closing the dialog are left to the caller, through the public button
 * and image views and dismissDialog.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;

public class LanguageDialog {

    private Dialog dialog;
    private Activity activity;

    private RadioGroup radiogroup;

    public FrameLayout button;
    public ImageButton image;

    /**
     * Holds the code shown by getLanguage; it starts as "fa" and is replaced by the cached code in
     * showDialog.
     */
    private String language = "fa";

    public LanguageDialog() {

    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * An empty code is reported as "fa".
     */
    public String getLanguage() {
        if(language.isEmpty())
            return "fa";
        return language;
    }

    public void showDialog(Activity activity) {

        this.activity = activity;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_language);

        radiogroup = dialog.findViewById(R.id.radiogroup);
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The persian button and any id not listed fall to the default and give "fa".
                switch (checkedId) {

                    case R.id.arabic:
                        language = "ar";
                        break;
                    case R.id.dari:
                        language = "prd";
                        break;
                    case R.id.english:
                        language = "en";
                        break;
                    case R.id.pashto:
                        language = "ps";
                        break;
                    default:
                        language = "fa";
                        break;
                }
            }
        });

        button = dialog.findViewById(R.id.select_btn);
        image= dialog.findViewById(R.id.image_btn);
        // The code is loaded before the matching button is checked, so the cached code stands even
        // if the check below fires no change.
        language = Cache.getLanguage();

        // A cached code that matches no case leaves the Persian button selected.
        int res = R.id.persian;
        switch (language) {
            case "fa":
                res = R.id.persian;
                break;
            case "ar":
                res = R.id.arabic;
                break;
            case "prd":
                res = R.id.dari;
                break;
            case "ps":
                res = R.id.pashto;
                break;
            case "en":
                res = R.id.english;
                break;
        }
        radiogroup.check(res);

        dialog.show();
    }
}
