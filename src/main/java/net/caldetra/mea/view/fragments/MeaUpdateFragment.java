package net.caldetra.mea.view.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.R;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * Tells that a newer app version is available (with "later") or required (no way past it).
 * "Update" opens the app's store page.
 */
public class MeaUpdateFragment extends MeaFragment implements BackButtonListener {

    /**
     * Arguments key for the forced flag; newInstance writes it and isForced reads it.
     */
    private static final String FORCED = "forced";

    /**
     * The flag goes into the arguments Bundle rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static MeaUpdateFragment newInstance(boolean forced) {
        MeaUpdateFragment fragment = new MeaUpdateFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(FORCED, forced);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * With no arguments at all the notice counts as optional.
     */
    private boolean isForced() {
        return getArguments() != null && getArguments().getBoolean(FORCED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.mea_update_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        ((MeaRegularTextView) layout.findViewById(R.id.updateText)).setText(
                L.get(isForced() ? LKey.UPDATE_LBL_UPDATE_REQUIRED : LKey.UPDATE_LBL_UPDATE_AVAILABLE));
        MeaButton update = layout.findViewById(R.id.updateButton);
        update.setText(L.get(LKey.UPDATE_BTN_UPDATE));
        update.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + mActivity.getPackageName()))));
        MeaButton later = layout.findViewById(R.id.laterButton);
        if (isForced()) {
            later.setVisibility(View.GONE);
            // Only the forced notice takes over the back button, so an optional one can still be
            // left with back.
            mActivity.setBackButtonListener(this);
        } else {
            later.setText(L.get(LKey.UPDATE_BTN_LATER));
            later.setOnClickListener(v -> mViewController.closeFragment(this));
        }
        return layout;
    }

    /** A required update cannot be left. */
    @Override
    public void backButtonPressed() {
    }

    @Override
    public void onDestroy() {
        // Runs in both modes, including the optional one, which never registered itself.
        mActivity.removeBackButtonListener(this);
        super.onDestroy();
    }

    @Override
    public String getName() {
        // A fixed name; setName below ignores its argument.
        return "update";
    }

    @Override
    public void setName(String name) {
    }
}
