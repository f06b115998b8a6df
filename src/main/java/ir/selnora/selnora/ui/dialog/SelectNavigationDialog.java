/*
 * Works like the map picker. It preselects a radio option from Cache.navigationType, tracks the
 * user's later pick in navType as a MapFragment constant, and leaves the confirm button for the
 * caller to wire after showDialog. The choice is held only in navType and read through getnavType,
 * and it is not stored back in Cache.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.ui.component.CustomFontButton;
import ir.selnora.selnora.ui.fragment.MapFragment;

public class SelectNavigationDialog {
    private Activity activity;
    private Dialog dialog;
    private RadioGroup radiogroup;
    public CustomFontButton button;
    private boolean initCheck = true;
    private String navType;

    public void dismissDialog() {
        dialog.dismiss();
    }

    public String getnavType() {
        return navType;
    }

    public void showDialog(final Activity _activity) {
        activity = _activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_selectnavigation);

        navType = Cache.navigationType;
        radiogroup = dialog.findViewById(R.id.radiogroup);
        // A null Cache.navigationType makes this String switch throw NullPointerException.
        switch (navType){
            case MapFragment.noNavigation:
                radiogroup.check(R.id.nonavigation);
                break;
            case MapFragment.walkingNavigation:
                radiogroup.check(R.id.walkingnavigation);
                break;
            case MapFragment.drivingNavigation:
                radiogroup.check(R.id.drivingnavigation);
                break;
            default:
                // For an unknown value, 0 is passed instead of one of the three option ids, so
                // none of them is selected, while navType keeps the unknown value.
                radiogroup.check(0);
                break;
        }
        initCheck = false;
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!initCheck)
                    switch (checkedId) {
                        case R.id.nonavigation:
                            navType = MapFragment.noNavigation;
                            break;
                        case R.id.walkingnavigation:
                            navType = MapFragment.walkingNavigation;
                            break;
                        case R.id.drivingnavigation:
                            navType = MapFragment.drivingNavigation;
                            break;
                    }
            }
        });

        // Looked up by the same id name, submitmap, as in the map picker, and the caller must
        // attach its click listener.
        button = dialog.findViewById(R.id.submitmap);

        ImageButton backBtn = dialog.findViewById(R.id.back_btn);
        // Closes without resetting navType.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
