/*
 * Wires the onboarding title bar's right button to a dropdown in the given layout. The dropdown,
 * moreLayout, and its full-screen overlay, clickToHideMoreButton, are always shown or hidden
 * together. Tapping the button toggles both, and tapping the overlay closes both. Each of the two
 * items closes both and then opens an ImprintFragment: the first item opens the imprint and the
 * second the privacy policy.
 */
package net.caldetra.mea.util;

import android.view.View;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;
import net.caldetra.mea.view.fragments.ImprintFragment;
import net.caldetra.mea.view.fragments.MeaFragment;

/**
 * The title bar's "more" button on the onboarding screens: it opens a dropdown in the screen's
 * layout (moreLayout, with a tap-to-close overlay clickToHideMoreButton) that leads to the imprint
 * and the privacy policy.
 */
public class TitlebarMoreButtonHelper {

    public static void generateDropdownOnboarding(final View layout, MeaFragment fragment) {
        final View moreLayout = layout.findViewById(R.id.moreLayout);
        final View overlay = layout.findViewById(R.id.clickToHideMoreButton);

        // The button reads the dropdown's current visibility and opens both views when it is
        // hidden, or closes both when it is shown, so the overlay and the dropdown never differ.
        fragment.enableRightMultiPurposeButton(R.drawable.ic_more_vert_white_24dp, v -> {
            boolean open = moreLayout.getVisibility() != View.VISIBLE;
            moreLayout.setVisibility(open ? View.VISIBLE : View.GONE);
            overlay.setVisibility(open ? View.VISIBLE : View.GONE);
        });
        // A tap anywhere outside the dropdown lands on the overlay and closes it.
        overlay.setOnClickListener(v -> {
            moreLayout.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        });

        MeaRegularTextView imprintItem = layout.findViewById(R.id.imprintItem);
        imprintItem.setText(L.get(LKey.IMPRINT_BTN_SEGMENTED_CONTROL_IMPRINT));
        imprintItem.disableColorChange();
        // The dropdown is closed before the screen changes, so it is not still open on this screen
        // afterwards.
        imprintItem.setOnClickListener(v -> {
            moreLayout.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
            ViewController.getInstance().changeFragment(new ImprintFragment(false), true, true, false);
        });

        MeaRegularTextView privacyItem = layout.findViewById(R.id.privacyItem);
        privacyItem.setText(L.get(LKey.IMPRINT_BTN_SEGMENTED_CONTROL_POLICY));
        privacyItem.disableColorChange();
        privacyItem.setOnClickListener(v -> {
            moreLayout.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
            // The privacy item uses ImprintFragment's int constructor with 1, whereas the imprint
            // item uses the boolean one.
            ViewController.getInstance().changeFragment(new ImprintFragment(1), true, true, false);
        });
    }
}
