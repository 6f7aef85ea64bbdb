/*
 * Three checkboxes are filled either from the arguments, when the profile setup sends the user
 * back, or from the stored profile on a first visit. The next button always puts all three states,
 * together with the conventionSetup type, into a new bundle for SetupProfileFragment. The key
 * "emaiLFlag" is written and read with exactly this spelling here and in SetupConventionTags.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import net.caldetra.mea.R;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;

/**
 * The first step of a convention's setup: whether others may see the user's mail, chat with them
 * and see them in the attendee list. The flags go on to the profile setup (SetupProfileFragment,
 * conventionSetup) under "emaiLFlag", "chatFlag" and "visibleFlag", and come back with them.
 */
public class SetupConventionPrivacy extends MeaFragment {

    /**
     * Static, so every SetupConventionPrivacy instance shares one name.
     */
    private static String mName;
    private CheckBox mEmailFlag;
    private CheckBox mChatFlag;
    private CheckBox mVisibleFlag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.setup_convention_privacy, container, false);
        layout.setBackgroundColor(mColors.getLighterBackgroundColor());
        mEmailFlag = layout.findViewById(R.id.privacyEmailFlag);
        mChatFlag = layout.findViewById(R.id.privacyChatFlag);
        mVisibleFlag = layout.findViewById(R.id.privacyVisibleFlag);
        mEmailFlag.setText(L.get(LKey.SETUP_LBL_PRIVACY_EMAIL));
        mChatFlag.setText(L.get(LKey.SETUP_LBL_PRIVACY_CHAT));
        mVisibleFlag.setText(L.get(LKey.SETUP_LBL_PRIVACY_VISIBLE));
        // only the features the convention offers are asked for
        mEmailFlag.setVisibility(mGlobalPreferences.getUserProfileEmailEnabled() ? View.VISIBLE : View.GONE);
        // A hidden checkbox still passes its checked state on Next, restored from arguments or
        // profile like the visible ones.
        mChatFlag.setVisibility(mGlobalPreferences.getChatEnabled() ? View.VISIBLE : View.GONE);

        // Any arguments at all, even without the flag keys, select this branch, and missing keys
        // count as false.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mEmailFlag.setChecked(arguments.getBoolean("emaiLFlag", false));
            mChatFlag.setChecked(arguments.getBoolean("chatFlag", false));
            mVisibleFlag.setChecked(arguments.getBoolean("visibleFlag", false));
        } else {
            Profile profile = UserPreferences.INSTANCE.getProfile();
            if (profile != null) {
                // Only the exact string "yes" ticks a box, so "no", null or other values leave it
                // unchecked.
                mEmailFlag.setChecked("yes".equals(profile.getEmailFlag()));
                mChatFlag.setChecked("yes".equals(profile.getChat()));
                mVisibleFlag.setChecked("yes".equals(profile.getVisible()));
            }
        }

        MeaButton nextButton = layout.findViewById(R.id.nextButton);
        nextButton.setText(L.get(LKey.GENERAL_BTN_NEXT));
        nextButton.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("profileType", SetupProfileFragment.eSetupType.conventionSetup.ordinal());
            bundle.putBoolean("emaiLFlag", mEmailFlag.isChecked());
            bundle.putBoolean("chatFlag", mChatFlag.isChecked());
            bundle.putBoolean("visibleFlag", mVisibleFlag.isChecked());
            SetupProfileFragment setupProfileFragment = new SetupProfileFragment();
            setupProfileFragment.setArguments(bundle);
            mViewController.changeFragment(setupProfileFragment, false, true, true);
        });
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("privacy", null, mActivity.getApplicationContext());
        setTitle(L.get(LKey.SETUP_NAV_ITEM_TITLE_PRIVACY));
        disableMenuButton();
        // This is step 0 of 3 when matchmaking adds the tags step, otherwise of 2;
        // SetupConventionTags shows step 2 of 3.
        addProgressToBigTitlebar(0, mGlobalPreferences.getMatchmakingEnabled() ? 3 : 2);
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
