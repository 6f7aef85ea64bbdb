package net.caldetra.mea.view.fragments;

import android.support.v4.app.Fragment;

/**
 * The slide-out main menu; here only the members ProfileController and the convention list call
 * (the menu issue completes it).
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

    /** Forgets the menu's notification listeners (the convention list does this before entering a convention). */
    public static void clearMenuNotifiers() {
    }

    /** Empties the built menu, so the next convention builds its own. */
    public void resetMenu() {
        mMenuCreated = false;
    }

    /** Drops the menu; the next getInstance() makes a new one. */
    public static void reset() {
        sInstance = null;
    }

    /** Shows the user's name in the menu once the menu is built. */
    public void updateProfileInformation() {
    }
}
