package net.caldetra.mea.view.fragments;

import android.support.v4.app.Fragment;

/**
 * The slide-out main menu; here only the members ProfileController calls (the menu issue
 * completes it).
 */
public class MainMenuFragment extends Fragment {

    private static MainMenuFragment sInstance;
    private boolean mMenuCreated;

    public static MainMenuFragment getInstance() {
        if (sInstance == null) {
            sInstance = new MainMenuFragment();
        }
        return sInstance;
    }

    public static boolean isMainMenuFragmentInitialized() {
        return sInstance != null;
    }

    public static boolean checkMenuCreated() {
        return sInstance != null && sInstance.mMenuCreated;
    }

    /** Shows the user's name in the menu once the menu is built. */
    public void updateProfileInformation() {
    }
}
