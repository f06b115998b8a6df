package ir.selnora.selnora.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ir.selnora.selnora.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows fragments in LaunchActivity's fragment_container, one helper per activity. add() makes a
 * fragment the new root and drops the back stack; addToStack() puts it on top so Back returns to
 * the one below. Showing the fragment that is already shown attaches it and builds its view again.
 */
public class FragmentHelper {
    private static final Map<Context, FragmentHelper> instances = new WeakHashMap<>();
    private final FragmentManager fragmentManager;

    private FragmentHelper(Context context) {
        fragmentManager = ((LaunchActivity) context).getSupportFragmentManager();
    }

    public static FragmentHelper getInstance(Context context) {
        FragmentHelper helper = instances.get(context);
        if (helper == null) {
            helper = new FragmentHelper(context);
            instances.put(context, helper);
        }
        return helper;
    }

    public Fragment getCurrentFragment() {
        return fragmentManager.findFragmentById(R.id.fragment_container);
    }

    public void add(Fragment fragment) {
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        show(fragment, false);
    }

    public void addToStack(Fragment fragment) {
        show(fragment, getCurrentFragment() != null);
    }

    private void show(Fragment fragment, boolean stack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction().setReorderingAllowed(true);
        if (fragment == getCurrentFragment() && fragment.isAdded()) {
            // taken off and put back, so it attaches and builds its view again
            fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            transaction.add(R.id.fragment_container, fragment);
        } else {
            transaction.replace(R.id.fragment_container, fragment);
            if (stack)
                transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }
}
