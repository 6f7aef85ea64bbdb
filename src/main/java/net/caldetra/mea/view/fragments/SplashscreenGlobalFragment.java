package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.refac.ConventionController;
import net.caldetra.mea.network.core.eLoadingType;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;

/**
 * The app's first screen: fetches the conventions, then offers "continue" to the convention
 * list; a logged-in user goes straight on.
 */
public class SplashscreenGlobalFragment extends MeaFragment {

    private static String mName;
    private View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.splashscreen_global_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        // Log in and register need LoginController and SetupPasswordFragment, which are not part
        // of the app yet.
        mLayout.findViewById(R.id.loginForm).setVisibility(View.GONE);
        MeaButton continueButton = mLayout.findViewById(R.id.continueButton);
        continueButton.setText(L.get(LKey.GENERAL_BTN_CONTINUE));
        continueButton.setOnClickListener(v -> showConventions());
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("splashscreen", null, mActivity.getApplicationContext());
        disableMenuButton();
        ConventionController.INSTANCE.fetchConventions(eLoadingType.NONE, data -> {
            onDataLoaded();
            return null;
        }, () -> {
            onDataLoaded();
            return null;
        });
    }

    /** With or without new data (offline), the stored conventions can be shown now. */
    private void onDataLoaded() {
        if (!isValidViewState) {
            return;
        }
        mLayout.findViewById(R.id.splashProgress).setVisibility(View.GONE);
        if (UserManager.INSTANCE.isLoggedIn()) {
            showConventions();
        } else {
            mLayout.findViewById(R.id.splashActions).setVisibility(View.VISIBLE);
        }
    }

    private void showConventions() {
        mViewController.changeFragment(new ConventionOverviewFragment(), false, true, true);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
