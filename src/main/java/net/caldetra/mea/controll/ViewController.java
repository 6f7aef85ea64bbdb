/*
 * Drives MainActivity's fragment container, update container, slide-out menu and loading overlay
 * through the activity held by Controller. Every method does nothing, or returns null or false,
 * when that activity is not a MainActivity. Screens added as modal are kept in a list until
 * checkClosedModals finds them detached or being removed. Each modal fires onModalIsReady when it
 * is added and onModalIsClosed when it is found closed. The menu opens only while both menu flags
 * are true, and every screen change hides it.
 */
package net.caldetra.mea.controll;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import net.caldetra.mea.R;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.MeaUpdateFragment;
import net.caldetra.mea.view.fragments.ProfileFragment;
import net.caldetra.mea.view.fragments.SetupPasswordFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the app's screens in MainActivity: replaces the screen (changeFragment), shows a screen
 * over it (addFragment; a modal one tells the ModalListeners when it opens and closes), the
 * slide-out menu and the loading overlay.
 */
public class ViewController {

    private static ViewController sInstance;

    private final List<ModalListener> mModalListeners = new ArrayList<>();
    /**
     * Modal screens opened by addFragment that have not yet been seen as closed.
     */
    private final List<Fragment> mModals = new ArrayList<>();
    /**
     * toggleMenu needs both this and mMenuClickEnabled to be true; disabling this also hides the
     * menu.
     */
    private boolean mSlideOutMenuEnabled = false;
    private boolean mMenuClickEnabled = true;

    public static synchronized ViewController getInstance() {
        if (sInstance == null) {
            sInstance = new ViewController();
        }
        return sInstance;
    }

    /**
     * Returns null when there is no current activity or it is another Activity type, which turns
     * each caller into a no-op.
     */
    private static MainActivity activity() {
        Activity activity = Controller.getInstance().getCurrentActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    public void changeFragment(Fragment fragment, boolean addToBackStack, boolean animated) {
        changeFragment(fragment, addToBackStack, animated, false);
    }

    /** Replaces the current screen; clearBackStack first drops every screen the back button would return to. */
    public void changeFragment(Fragment fragment, boolean addToBackStack, boolean animated, boolean clearBackStack) {
        MainActivity activity = activity();
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        // Popping inclusively up to the first entry's id empties the whole back stack. The count
        // check is needed because getBackStackEntryAt(0) fails on an empty stack.
        if (clearBackStack && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        setMenuVisible(false);
        commit(manager.beginTransaction().replace(R.id.fragment_container, fragment), addToBackStack, animated);
    }

    /** Opens a web address; in-app and external links both go to the system's browser. */
    public void changeFragment(String url, boolean extern, boolean addToBackStack, boolean animated) {
        MainActivity activity = activity();
        if (activity != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /** Shows the screen over the current one. */
    public void addFragment(Fragment fragment, boolean addToBackStack, boolean animated, boolean modal) {
        MainActivity activity = activity();
        if (activity == null) {
            return;
        }
        if (fragment instanceof MeaFragment) {
            ((MeaFragment) fragment).setModal(modal);
        }
        // The update prompt is the app's, not a screen's: in its own container and not on the back
        // stack, so it stays over every change of the screen.
        boolean update = fragment instanceof MeaUpdateFragment;
        // Committing schedules the transaction rather than running it, so the listeners below are
        // told before the fragment is attached.
        commit(activity.getSupportFragmentManager().beginTransaction().add(update ? R.id.update_container : R.id.fragment_container, fragment), addToBackStack && !update, animated);
        if (modal) {
            mModals.add(fragment);
            onModalIsReady();
        }
    }

    /** Closes a screen shown with addFragment (or the current one). */
    public void closeFragment(Fragment fragment) {
        MainActivity activity = activity();
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        // A screen that sits in the container while there is a back stack is closed by popping the
        // top entry. Any other screen is removed at once, so the modal check below already sees it
        // removed.
        if (manager.getBackStackEntryCount() > 0 && manager.findFragmentById(R.id.fragment_container) == fragment) {
            manager.popBackStackImmediate();
        } else {
            manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        checkClosedModals();
    }

    /** Called when the back stack changed: modal screens that are gone count as closed. */
    public void checkClosedModals() {
        // Iterates over a copy because closed modals are removed from the list. Two modals found
        // closed in one pass give two onModalIsClosed calls.
        for (Fragment modal : new ArrayList<>(mModals)) {
            if (!modal.isAdded() || modal.isRemoving()) {
                mModals.remove(modal);
                onModalIsClosed();
            }
        }
    }

    private void commit(FragmentTransaction transaction, boolean addToBackStack, boolean animated) {
        if (animated) {
            // The same fade is used for entering, exiting and both back-stack pops.
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Allowing state loss keeps the commit from throwing after the activity saved its state;
        // such a transaction is not kept if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    /** The screen in the fragment container (the topmost one). */
    public static MeaFragment getCurrentFragment() {
        MainActivity activity = activity();
        if (activity == null) {
            return null;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof MeaFragment ? (MeaFragment) fragment : null;
    }

    /**
     * Opens the screen a link "<custom_schema>://<convention>/<screen>/<params>" names
     * ("conventions" or "profile"), if the screen takes the link's parameters.
     */
    public void deepLinkNavigation(String url) {
        String path = url.substring(url.indexOf("://") + 3);
        if (!path.contains("/")) {
            return;
        }
        String params = path.substring(path.indexOf('/') + 1);
        MeaFragment fragment;
        // Only the first segment after the convention chooses the screen, and an unknown or empty
        // segment opens nothing. The chosen screen receives the whole params string, screen name
        // included.
        switch (params.split("/")[0]) {
            case "conventions":
                fragment = new ConventionOverviewFragment();
                break;
            case "profile":
                fragment = new ProfileFragment();
                break;
            case "register":
                fragment = new SetupPasswordFragment();
                break;
            default:
                return;
        }
        if (fragment.initDeepLinkParams(params)) {
            // The deep-linked screen goes on the back stack with the fade animation, and the back
            // stack is not cleared.
            changeFragment(fragment, true, true);
        }
    }

    // ---- modal listeners ----

    public void addModalListener(ModalListener listener) {
        // The same listener is never registered twice, so it gets each event once.
        if (!mModalListeners.contains(listener)) {
            mModalListeners.add(listener);
        }
    }

    public void removeModalListener(ModalListener listener) {
        mModalListeners.remove(listener);
    }

    public void onModalIsReady() {
        // Copies the list so a listener can unregister itself during the callback.
        for (ModalListener listener : new ArrayList<>(mModalListeners)) {
            listener.onModalIsReady();
        }
    }

    public void onModalIsClosed() {
        for (ModalListener listener : new ArrayList<>(mModalListeners)) {
            listener.onModalIsClosed();
        }
    }

    // ---- slide-out menu ----

    public void setSlideOutMenuEnabled(boolean enabled) {
        mSlideOutMenuEnabled = enabled;
        if (!enabled) {
            setMenuVisible(false);
        }
    }

    public void setMenuClickEnabled(boolean enabled) {
        mMenuClickEnabled = enabled;
    }

    public void toggleMenu() {
        MainActivity activity = activity();
        if (activity != null && mSlideOutMenuEnabled && mMenuClickEnabled) {
            // Flips the menu's current visibility; showing it after a screen change requires
            // another toggle.
            setMenuVisible(activity.findViewById(R.id.menu_container).getVisibility() != View.VISIBLE);
        }
    }

    private static void setMenuVisible(boolean visible) {
        MainActivity activity = activity();
        if (activity != null) {
            // GONE rather than INVISIBLE, so the hidden menu takes no layout space.
            activity.findViewById(R.id.menu_container).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // ---- loading overlay ----

    public static void showLoadingScreen() {
        setOverlay(View.VISIBLE);
    }

    public static void hideLoadingScreen() {
        setOverlay(View.GONE);
    }

    public static boolean isLoadingScreenVisible() {
        MainActivity activity = activity();
        return activity != null && activity.findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE;
    }

    private static void setOverlay(int visibility) {
        MainActivity activity = activity();
        if (activity != null) {
            activity.findViewById(R.id.loading_overlay).setVisibility(visibility);
        }
    }
}
