/*
 * Shows a no-title dialog with four map-style radio options, preselects the one that matches
 * Cache.defaultMap, and records later picks in mapType as MapFragment constants. The caller must
 * call showDialog first, then attach its own listener to the public button and read getMapType
 * when that button is pressed. Nothing here writes the choice back to Cache.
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

public class SelectMapDialog {
    private Activity activity;
    private Dialog dialog;
    private RadioGroup radiogroup;
    public CustomFontButton button;
    private boolean initCheck = true;
    private String mapType;

    /**
     * Works only after showDialog has created the dialog, because the field is null before that.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    public String getMapType() {
        return mapType;
    }

    public void showDialog(final Activity _activity) {
        activity = _activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_selectmap);

        mapType = Cache.defaultMap;
        radiogroup = dialog.findViewById(R.id.radiogroup);
        // A switch on a String throws NullPointerException if Cache.defaultMap is null. An unknown
        // value checks streets but stays in mapType, so getMapType returns it unchanged until the
        // user picks an option.
        switch (mapType){
            case MapFragment.StreetsMap:
                radiogroup.check(R.id.streetsmap);
                break;
            case MapFragment.SatelliteStreetsMap:
                radiogroup.check(R.id.satellitemap);
                break;
            case MapFragment.DarkMap:
                radiogroup.check(R.id.darkmap);
                break;
            case MapFragment.LightMap:
                radiogroup.check(R.id.lightmap);
                break;
            default:
                // unknown map types fall back to streets
                radiogroup.check(R.id.streetsmap);
                break;
        }
        // The preselection above runs before the listener is registered, so it never reaches the
        // listener.
        initCheck = false;
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!initCheck)
                    switch (checkedId) {
                        case R.id.streetsmap:
                            mapType = MapFragment.StreetsMap;
                            break;
                        case R.id.satellitemap:
                            mapType = MapFragment.SatelliteStreetsMap;
                            break;
                        case R.id.darkmap:
                            mapType = MapFragment.DarkMap;
                            break;
                        case R.id.lightmap:
                            mapType = MapFragment.LightMap;
                            break;
                    }
            }
        });

        // No click listener is set on this button here, so the caller must attach one to act on
        // the choice.
        button = dialog.findViewById(R.id.submitmap);

        ImageButton backBtn = dialog.findViewById(R.id.back_btn);
        // Back only closes the dialog, and any pick already made stays in mapType.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
