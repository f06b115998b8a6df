/*
 * A Button that, in each of its three constructors, switches to the app font from
 * Utility.getFont(), drops the extra font padding and keeps its text in the given case instead of
 * upper case.
 */
package ir.selnora.selnora.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

import ir.selnora.selnora.core.Utility;

public class CustomFontButton extends Button {
    public CustomFontButton(Context context) {
        super(context);
        setFont(context);
    }

    /**
     * Runs after the superclass constructor, so this font replaces any typeface set through XML
     * attributes.
     */
    private void setFont(Context context) {
        setTypeface(ResourcesCompat.getFont(context, Utility.getFont()), Typeface.NORMAL);
        setIncludeFontPadding(false);
        setAllCaps(false);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context);
    }
}
