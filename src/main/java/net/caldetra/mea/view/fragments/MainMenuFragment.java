/*
 * Keeps one shared menu fragment: getInstance creates it on demand and reset drops it. Each view
 * creation rebuilds the item list from the current convention's stored menu JSON and refreshes the
 * user's name. resetMenu empties the list and clears the flag, so checkMenuCreated reports false
 * until the next build. Tapping an entry swaps the main screen through ViewController.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The slide-out main menu of the current convention: the user's name and the convention's menu
 * items (stored with its configuration, {"type", "name"}), each opening its screen.
 */
public class MainMenuFragment extends Fragment {

    private static final String TAG = MainMenuFragment.class.getSimpleName();

    private static MainMenuFragment sInstance;
    /**
     * This is true only after the whole menu array was parsed and its entries added; it is read
     * through checkMenuCreated.
     */
    private boolean mMenuCreated;
    private View mLayout;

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
        // It is also false when no menu instance exists yet.
        return sInstance != null && sInstance.mMenuCreated;
    }

    /** Forgets the menu's notification listeners (the convention list does this before entering a convention). */
    public static void clearMenuNotifiers() {
    }

    /** Drops the menu; the next getInstance() makes a new one. */
    public static void reset() {
        sInstance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.main_menu_fragment, container, false);
        mLayout.setBackgroundColor(MeaColor.getInstance().getLighterBackgroundColor());
        createMenu();
        updateProfileInformation();
        return mLayout;
    }

    /** Empties the built menu, so the next convention builds its own. */
    public void resetMenu() {
        mMenuCreated = false;
        // Before the first view is created there are no items to remove, and only the flag
        // changes.
        if (mLayout != null) {
            ((LinearLayout) mLayout.findViewById(R.id.menuItems)).removeAllViews();
        }
    }

    private void createMenu() {
        LinearLayout items = mLayout.findViewById(R.id.menuItems);
        // Earlier entries are removed first, so rebuilding the menu does not duplicate them.
        items.removeAllViews();
        String conventionId = GlobalPreferences.getInstance().getCurrentConventionString();
        try {
            // The menu is read for whichever convention is current at the time the view is
            // created.
            JSONArray menu = new JSONArray(GlobalPreferences.getInstance().getMenu(conventionId));
            for (int i = 0; i < menu.length(); i++) {
                JSONObject item = menu.getJSONObject(i);
                // A missing type reads as "" and opens the dashboard.
                final String type = item.optString("type");
                // The entry is inflated with its parent for layout params but not attached; it is
                // added below.
                MeaRegularTextView entry = (MeaRegularTextView) getLayoutInflater().inflate(R.layout.main_menu_item, items, false);
                entry.setText(item.optString("name"));
                entry.setTextColor(MeaColor.getInstance().getFontColor());
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openScreen(type);
                    }
                });
                items.addView(entry);
            }
            // A parse error part way through leaves the entries added so far and the flag false.
            mMenuCreated = true;
        } catch (JSONException e) {
            Log.e(TAG, "createMenu: " + e);
        }
    }

    /** Opens the screen of a menu item's type as the first screen. */
    private void openScreen(String type) {
        Fragment screen;
        // "schedule", "persons" and "profile" have their own screens; every other type, including
        // "", opens the dashboard.
        switch (type) {
            case "schedule":
                screen = new ScheduleFragment();
                break;
            case "persons":
                screen = new PersonListFragment(-1L);
                break;
            case "profile":
                screen = new ProfileFragment();
                break;
            default:
                screen = new DashboardFragment();
                break;
        }
        ViewController.getInstance().changeFragment(screen, false, true, true);
    }

    /** Shows the logged-in user's name in the menu. */
    public void updateProfileInformation() {
        // If this is called before onCreateView, there is no view to update.
        if (mLayout == null) {
            return;
        }
        MeaRegularTextView name = mLayout.findViewById(R.id.menuProfileName);
        Profile profile = UserPreferences.INSTANCE.getProfile();
        // The name is shown only for a logged-in user with a stored profile, as "first last";
        // otherwise the name line is removed from the layout with GONE.
        if (UserManager.INSTANCE.isLoggedIn() && profile != null) {
            name.setText(profile.getFirstName() + " " + profile.getLastName());
            name.setTextColor(MeaColor.getInstance().getFontColor());
            name.setVisibility(View.VISIBLE);
        } else {
            name.setVisibility(View.GONE);
        }
    }
}
