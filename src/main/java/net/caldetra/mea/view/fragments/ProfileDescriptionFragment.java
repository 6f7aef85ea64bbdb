/*
 * Shows one text field filled from the "profileTextBlock" argument and always leaves through
 * returnToProfile, which reopens SetupProfileFragment. The save button passes the typed text. The
 * back icon and the activity's back handling both go through backButtonPressed, which passes the
 * original text, so leaving without saving keeps the old value. onStart registers the back
 * listener and onPause removes it again.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.caldetra.mea.R;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;

/**
 * Edits a profile field's long text ("profileTextBlock" of the field "profileTextBlockId"). Saving
 * or going back opens the profile screen again with the arguments it came with, the text replaced
 * on saving.
 */
public class ProfileDescriptionFragment extends MeaFragment implements BackButtonListener {

    /**
     * Per-instance title, also used as the field's content description; null shows an empty title.
     */
    private String mName;
    private EditText mTextInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.profile_description_fragment, container, false);
        layout.setBackgroundColor(mColors.getLighterBackgroundColor());
        mTextInput = layout.findViewById(R.id.profileDescriptionText);
        // A missing argument shows an empty field, and backButtonPressed restores the same empty
        // default.
        mTextInput.setText(getArguments().getString("profileTextBlock", ""));
        mTextInput.setContentDescription(mName);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("profile_description", null, mActivity.getApplicationContext());
        setTitle(mName == null ? "" : mName);
        disableMenuButton();
        mActivity.setBackButtonListener(this);
        enableLeftMultiPurposeButton(R.drawable.back_icon, v -> backButtonPressed());
        enableRightMultiPurposeButton(L.get(LKey.GENERAL_BTN_SAVE), v -> returnToProfile(mTextInput.getText().toString()));
    }

    @Override
    public void onPause() {
        // Removing the listener before the pause ends stops the activity from routing back presses
        // to a fragment that is no longer in front.
        mActivity.removeBackButtonListener(this);
        super.onPause();
    }

    @Override
    public void backButtonPressed() {
        returnToProfile(getArguments().getString("profileTextBlock", ""));
    }

    private void returnToProfile(String text) {
        // Copying the incoming bundle keeps every other key, such as "profileTextBlockId" and
        // "profileType", for the profile screen; only the text is overwritten.
        Bundle bundle = new Bundle(getArguments());
        bundle.putString("profileTextBlock", text);
        SetupProfileFragment setupProfileFragment = new SetupProfileFragment();
        setupProfileFragment.setArguments(bundle);
        mViewController.changeFragment(setupProfileFragment, false, true);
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
