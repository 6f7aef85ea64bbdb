package net.caldetra.mea.controll;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import net.caldetra.mea.R;

/**
 * Changes and adds fragments in MainActivity's container; here only what MarketController calls
 * (the UI shell issue completes it).
 */
public class ViewController {

    private static ViewController sInstance;

    public static synchronized ViewController getInstance() {
        if (sInstance == null) {
            sInstance = new ViewController();
        }
        return sInstance;
    }

    /**
     * Adds the fragment above the current one.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack, boolean animate, boolean keepCurrent) {
        AppCompatActivity activity = (AppCompatActivity) Controller.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }
}
