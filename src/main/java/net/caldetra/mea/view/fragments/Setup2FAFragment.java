/*
 * The save button reads the trimmed number, writes it onto the profile from UserPreferences and
 * sends that whole profile through ProfileController.saveProfile. On success the convention
 * overview replaces this screen. On failure the error label below the input names either a
 * connection problem or a failed save.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.refac.user.ProfileController;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * Two-factor setup: the user enters a mobile number, which is saved to the profile; then the
 * convention list is shown again.
 */
public class Setup2FAFragment extends MeaFragment {

    /**
     * Static, so every Setup2FAFragment instance shares one name.
     */
    private static String mName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.setup_2fa_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        ((MeaRegularTextView) layout.findViewById(R.id.mobileLabel)).setText(L.get(LKey.TF_LBL_MOBILE_NUMBER));
        EditText input = layout.findViewById(R.id.mobileInput);
        MeaRegularTextView error = layout.findViewById(R.id.mobileError);
        MeaButton save = layout.findViewById(R.id.saveMobileButton);
        save.setText(L.get(LKey.GENERAL_BTN_SAVE));
        save.setOnClickListener(v -> {
            String mobile = input.getText().toString().trim();
            // A blank or all-space entry does nothing: no request is sent and no error is shown.
            if (!Utils.hasContent(mobile)) {
                return;
            }
            Profile profile = UserPreferences.INSTANCE.getProfile();
            profile.setMobile(mobile);
            // Clears the message of an earlier failed attempt before the new request.
            error.setVisibility(View.GONE);
            ProfileController.INSTANCE.saveProfile(false, profile, () -> {
                mViewController.changeFragment(new ConventionOverviewFragment(), false, true, true);
                return null;
            }, (code, pError, connectionError) -> {
                // The third callback value picks the message: true shows the internet error, any
                // other failure shows the save-failed text.
                error.setText(L.get(connectionError ? LKey.ALERT_MSG_INTERNET_ERROR : LKey.TF_ALERT_MSG_SAVE_FAILED));
                error.setVisibility(View.VISIBLE);
                return null;
            });
        });
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        showTitleWithBackButton("two-factor-setup", L.get(LKey.TF_NAV_ITEM_TITLE));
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
