package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.R;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * The logged-in user's profile: name, e-mail and mobile number, with log out.
 */
public class ProfileFragment extends MeaFragment {

    private static String mName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.profile_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        Profile profile = UserPreferences.INSTANCE.getProfile();
        if (profile != null) {
            String name = (Utils.hasContent(profile.getPersonTitle()) ? profile.getPersonTitle() + " " : "")
                    + profile.getFirstName() + " " + profile.getLastName();
            ((MeaRegularTextView) layout.findViewById(R.id.profileName)).setText(name);
            ((MeaRegularTextView) layout.findViewById(R.id.profileEmail)).setText(profile.getPersonEmail());
            ((MeaRegularTextView) layout.findViewById(R.id.profileMobile)).setText(profile.getMobile());
        }
        // editing: the convention's profile inside a convention, else the global one
        MeaButton edit = layout.findViewById(R.id.profileEditButton);
        edit.setText(L.get(LKey.PROFILE_BTN_EDIT));
        edit.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("profileType", (mGlobalPreferences.getCurrentConventionString().isEmpty()
                    ? SetupProfileFragment.eSetupType.globalProfile : SetupProfileFragment.eSetupType.conventionProfile).ordinal());
            SetupProfileFragment setupProfileFragment = new SetupProfileFragment();
            setupProfileFragment.setArguments(bundle);
            mViewController.changeFragment(setupProfileFragment, true, true);
        });
        MeaButton logout = layout.findViewById(R.id.profileLogoutButton);
        logout.setText(L.get(LKey.PROFILE_BTN_LOGOUT));
        logout.setOnClickListener(v -> {
            UserManager.INSTANCE.logout();
            mViewController.changeFragment(new SplashscreenGlobalFragment(), false, true, true);
        });
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        showTitleWithBackButton("profile", L.get(LKey.PROFILE_NAV_ITEM_TITLE));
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
