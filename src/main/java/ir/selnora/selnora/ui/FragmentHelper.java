package ir.selnora.selnora.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ir.selnora.selnora.R;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.MapFragment;
import ir.selnora.selnora.ui.fragment.OptionsFragment;
import ir.selnora.selnora.ui.fragment.ServicesFragment;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows fragments in LaunchActivity's fragment_container, one helper per activity. add() makes a
 * fragment the new root and drops the back stack; addToStack() puts it on top so Back returns to
 * the one below, but a tab's fragment is always a root (LaunchActivity pops the whole back stack
 * after showing the dashboard). A fragment shown again is taken off first, so it attaches anew.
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
        if (fragment instanceof DashboardFragment || fragment instanceof MapFragment || fragment instanceof ServicesFragment || fragment instanceof OptionsFragment)
            add(fragment);
        else
            show(fragment, getCurrentFragment() != null);
    }

    private void show(Fragment fragment, boolean stack) {
        if (fragment.getHost() != null) {
            // shown, kept under the back stack, or left in an activity that is closing: taken off
            // its manager first (after the pops asked before), so that it attaches anew
            FragmentManager owner = fragment.getParentFragmentManager();
            owner.beginTransaction().remove(fragment).commitAllowingStateLoss();
            owner.executePendingTransactions();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction().setReorderingAllowed(true);
        transaction.replace(R.id.fragment_container, fragment);
        if (stack)
            transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
}
