/*
 * Walks the app's start once, as a user would, and prints each screen it reaches to standard
 * output as an indented tree of visible texts and lists. The splash's next intent decides whether
 * the intro comes first. If it does, the intro is printed and skipped before the main screen. The
 * main screen is then printed with the class of its current fragment, followed by any dialog still
 * showing.
 */
package ir.selnora.selnora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.IntroActivity;
import ir.selnora.selnora.ui.LaunchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: runs the tracking server stand-in and the app in its host from
 * SplashActivity, as a user who grants the permissions and skips the intro, and prints what the
 * screen shows. Not part of the test run.
 */
public class StartApp extends AppTestCase {

    @Test
    public void run() throws Exception {
        startServer();
        Intent next = startFromSplash();
        // When the splash goes straight to the main screen, `next` already points there and this
        // branch is passed over.
        if (next.getComponent().getClassName().equals(IntroActivity.class.getName())) {
            IntroActivity intro = launch(IntroActivity.class, next);
            print(intro);
            intro.onSkipPressed(null);
            next = nextScreen();
        }
        LaunchActivity main = launchMain(next);
        print(main);
    }

    private static void print(Activity activity) {
        // Only the main screen gets its current fragment's class name after a slash, such as
        // "LaunchActivity / SomeFragment"; other activities print their class name alone.
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity instanceof LaunchActivity ? " / " + FragmentHelper.getInstance(activity).getCurrentFragment().getClass().getSimpleName() : ""));
        print(activity.getWindow().getDecorView(), "");
        // The latest dialog is kept even after it is dismissed, so it is printed only while it
        // still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // Returning here also skips every child, so a hidden or gone container hides its whole
        // subtree from the print.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A view with no id has an id that is not positive, so it gets an empty name instead of a
        // resource lookup that would fail.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": " + text.getText()
                    + (text.getHint() != null && text.getText().length() == 0 ? " (" + text.getHint() + ")" : ""));
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            StringBuilder items = new StringBuilder();
            // Items print by their toString, joined by ", ", such as "[a, b, c]" for three items.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                items.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": [" + items + "]");
        }
        // Each level of nesting adds two spaces of indent.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
