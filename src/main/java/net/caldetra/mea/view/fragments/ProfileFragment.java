/*
 * Builds the profile card once, in onCreateView, from the profile in UserPreferences and offers
 * edit and log out. initDeepLinkParams sets mShowQrCode from the link. The flag is read only while
 * the view is created, so the link has to be handled before that to show the code. Edit opens
 * SetupProfileFragment with the setup type as an int. Logging out ends on the global splash screen
 * whether the CMS call succeeds or fails.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.refac.user.LoginController;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.util.profile.QRCodeGenerator;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

import kotlin.Unit;

/**
 * The logged-in user's profile: name, e-mail and mobile number, with log out; opened by the link
 * ".../profile/qr-code", also the user's QR code.
 */
public class ProfileFragment extends MeaFragment {

    /**
     * Static, so every ProfileFragment instance reads and writes the same name.
     */
    private static String mName;
    private boolean mShowQrCode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.profile_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        Profile profile = UserPreferences.INSTANCE.getProfile();
        if (profile != null) {
            // A title is prefixed only when it has content, e.g. title "Dr", first "Ann", last
            // "Lee" gives "Dr Ann Lee", and no title gives "Ann Lee"; with no profile the three
            // fields keep the layout's texts.
            String name = (Utils.hasContent(profile.getPersonTitle()) ? profile.getPersonTitle() + " " : "")
                    + profile.getFirstName() + " " + profile.getLastName();
            ((MeaRegularTextView) layout.findViewById(R.id.profileName)).setText(name);
            ((MeaRegularTextView) layout.findViewById(R.id.profileEmail)).setText(profile.getPersonEmail());
            ((MeaRegularTextView) layout.findViewById(R.id.profileMobile)).setText(profile.getMobile());
        }
        // The QR image stays in its layout state unless the link ended in "/qr-code"; the code is
        // generated from the current user id.
        if (mShowQrCode) {
            ImageView qrCode = layout.findViewById(R.id.profileQrCode);
            qrCode.setVisibility(View.VISIBLE);
            new QRCodeGenerator().generate(qrCode, UserPreferences.INSTANCE.getCurrentUserId());
        }
        // editing: the convention's profile inside a convention, else the global one
        MeaButton edit = layout.findViewById(R.id.profileEditButton);
        edit.setText(L.get(LKey.PROFILE_BTN_EDIT));
        edit.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The setup type travels as its ordinal, so the receiving screen must map the int back
            // through the same enum order; reordering eSetupType changes what such a bundle means.
            bundle.putInt("profileType", (mGlobalPreferences.getCurrentConventionString().isEmpty()
                    ? SetupProfileFragment.eSetupType.globalProfile : SetupProfileFragment.eSetupType.conventionProfile).ordinal());
            SetupProfileFragment setupProfileFragment = new SetupProfileFragment();
            setupProfileFragment.setArguments(bundle);
            mViewController.changeFragment(setupProfileFragment, true, true);
        });
        MeaButton logout = layout.findViewById(R.id.profileLogoutButton);
        logout.setText(L.get(LKey.PROFILE_BTN_LOGOUT));
        // the CMS ends the session; when it refuses or cannot be reached, only this device logs out
        logout.setOnClickListener(v -> LoginController.INSTANCE.logout(() -> {
            mViewController.changeFragment(new SplashscreenGlobalFragment(), false, true, true);
            return Unit.INSTANCE;
        }, (code, error, isNetwork) -> {
            // Only the failure path calls UserManager.logout here, clearing the local session
            // before the same splash screen is shown as on success.
            UserManager.INSTANCE.logout();
            mViewController.changeFragment(new SplashscreenGlobalFragment(), false, true, true);
            return Unit.INSTANCE;
        }));
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        showTitleWithBackButton("profile", L.get(LKey.PROFILE_NAV_ITEM_TITLE));
    }

    @Override
    public boolean initDeepLinkParams(String params) {
        // For example "…/profile/qr-code" shows the code and "…/profile" does not; the method
        // returns true for any params, so every link is accepted.
        mShowQrCode = params.endsWith("/qr-code");
        return true;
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
