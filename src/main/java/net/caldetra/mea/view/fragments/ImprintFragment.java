/*
 * Shows one legal text stored in the global preferences, chosen by the tab index given at
 * construction. In onStart the same index picks the title from TITLES.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.R;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * One of the legal texts of the configuration: the imprint (0), privacy policy (1), terms (2) or
 * cookie policy (3).
 */
public class ImprintFragment extends MeaFragment {

    /**
     * The entries are ordered by tab index, matching the cases in text().
     */
    private static final LKey[] TITLES = {LKey.IMPRINT_BTN_SEGMENTED_CONTROL_IMPRINT, LKey.IMPRINT_BTN_SEGMENTED_CONTROL_POLICY,
            LKey.IMPRINT_BTN_SEGMENTED_CONTROL_TERMS, LKey.IMPRINT_BTN_SEGMENTED_CONTROL_COOKIES};

    private static String mName;
    private final int mTab;

    /** The imprint (the flag chooses nothing else). */
    public ImprintFragment(boolean imprint) {
        this(0);
    }

    public ImprintFragment(int tab) {
        mTab = tab;
    }

    private String text() {
        switch (mTab) {
            case 1:
                return mGlobalPreferences.getPrivacy();
            case 2:
                return mGlobalPreferences.getTerms();
            case 3:
                return mGlobalPreferences.getCookie();
            default:
                // Any tab other than 1 to 3 gets the imprint text.
                return mGlobalPreferences.getImprint();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.imprint_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        MeaRegularTextView text = layout.findViewById(R.id.imprintText);
        // The stored text passes through Utils.prepareContent before it is shown. The link colour
        // and LinkMovementMethod below make its links tinted and responsive to taps.
        text.setText(Utils.prepareContent(text()));
        text.setLinkTextColor(mColors.getCorporateLinkColor());
        text.setMovementMethod(LinkMovementMethod.getInstance());
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // TITLES is indexed directly, so the tab must lie between 0 and 3 here, even though text()
        // accepts any value.
        showTitleWithBackButton("imprint", L.get(TITLES[mTab]));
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
