package ir.selnora.selnora.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;

/**
 * Toast factory that swaps the text font for the app font.
 */
public class MyToast extends Toast {
    public MyToast(Context context) {
        super(context);
    }

    public static Toast makeText(Context context, int resid, int duration) {
        if (context == null)
            context = Cache.context;
        return makeText(context, context.getString(resid), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // Callers may pass null. Cache.context is used in its place.
        if (context == null)
            context = Cache.context;
        Toast toast = Toast.makeText(context, text, duration);

        // Relies on the toast's view being a ViewGroup whose first child is the message TextView.
        // A text toast from Android 11 on, for apps targeting it, has no view and keeps the
        // system font.
        ViewGroup toastLayout = (ViewGroup) toast.getView();
        if (toastLayout == null)
            return toast;
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        Typeface typeface = ResourcesCompat.getFont(context, Utility.getFont());
        toastTV.setTypeface(typeface);
        return toast;

    }
}
