/*
 * A row that edits one service threshold, with a checkbox that turns editing on or off, a number
 * field and up and down buttons. Each press changes the number by 30 for the "time" type and by
 * 1000 for any other type, and the value never goes below zero. Turning the checkbox off clears
 * the field and hides the buttons, so getValue then reads 0. Callers set the name and icon through
 * the chained with methods.
 */
package ir.selnora.selnora.ui.component;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatCheckBox;

import ir.selnora.selnora.R;

public class ServiceItem extends RelativeLayout {
    private ImageView icon;
    private TextView nameTextView;
    /**
     * Public so owners can prefill it directly before calling enable.
     */
    public EditText value;
    private Button upBtn, downBtn;
    private AppCompatCheckBox aSwitch;

    public ServiceItem(Context context, String type) {
        super(context);
        init(type);
    }

    /**
     * Checking the box also runs the checked-change listener set in init, which enables the field
     * and shows the buttons too.
     */
    public void enable() {
        aSwitch.setChecked(true);
        value.setEnabled(true);
        upBtn.setVisibility(VISIBLE);
        downBtn.setVisibility(VISIBLE);
    }

    /**
     * An empty field, or text that does not parse as an int such as a value too large, gives 0.
     */
    public int getValue() {
        try {
            String valueText = value.getText().toString();
            if (!valueText.isEmpty())
                return Integer.parseInt(valueText);
        } catch (Exception e) {

        }
        return 0;
    }

    public void init(String type) {
        inflate(getContext(), R.layout.item_service_layout, this);
        nameTextView = findViewById(R.id.name);
        icon = findViewById(R.id.icon);
        value = findViewById(R.id.valueEditText);

        upBtn = findViewById(R.id.upBtn);
        // Returning true consumes the touch, so only ACTION_DOWN changes the value: one step per
        // press, with no repeat while held.
        upBtn.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // For example, a "time" row holding 45 goes to 75, and a "distance" row
                        // holding 45 goes to 1045.
                        int valueInt = getValue() + (type.equals("time") ? 30 : 1000);
                        value.setText(String.valueOf(valueInt));
                    }
                }
                return true;
            }
        });
        downBtn = findViewById(R.id.downBtn);
        downBtn.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int valueInt = getValue() - (type.equals("time") ? 30 : 1000);
                        // Clamps at zero: a "time" row at 15 pressed down gives -15, which is
                        // stored as 0.
                        if (valueInt <= 0)
                            valueInt = 0;
                        value.setText(String.valueOf(valueInt));
                    }
                }
                return true;
            }
        });

        aSwitch = findViewById(R.id.switchCompat);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking clears the text as well as disabling it, so a switched-off row always
                // reports 0 through getValue.
                value.setEnabled(isChecked);
                if (!isChecked) {
                    value.setText("");
                    upBtn.setVisibility(INVISIBLE);
                    downBtn.setVisibility(INVISIBLE);
                } else {
                    upBtn.setVisibility(VISIBLE);
                    downBtn.setVisibility(VISIBLE);
                }

            }
        });

    }

    public ServiceItem withIcon(@DrawableRes int resId) {
        icon.setImageResource(resId);
        return this;
    }

    public ServiceItem withName(@StringRes int resId) {
        nameTextView.setText(resId);
        return this;
    }

}
