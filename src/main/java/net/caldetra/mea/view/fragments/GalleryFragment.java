/*
 * Lays out one full-width image per URL of the named galleries, each at the dashboard tile height,
 * and loads the images through MeaGlide. The navigation button depends on where the screen was
 * opened from.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.database.customQueries.GalleryQueries;
import net.caldetra.mea.util.MeaGlide;

/**
 * The images of the galleries named by their ids ("5" or "5,6"). Opened from the dashboard (the
 * boolean argument "fromDashboard") it has a back button, else the menu button.
 */
public class GalleryFragment extends MeaFragment {

    private String mName;
    private final String mGalleryIds;

    public GalleryFragment(String galleryIds) {
        mGalleryIds = galleryIds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.gallery_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        LinearLayout images = layout.findViewById(R.id.galleryContainer);
        int height = (int) getResources().getDimension(R.dimen.dashboard_tile_height);
        // The ids string goes to GalleryQueries exactly as given; if no URLs come back, the list
        // stays empty.
        for (String url : GalleryQueries.getInstance().getImageUrls(mGalleryIds)) {
            ImageView image = new ImageView(mActivity);
            // CENTER_CROP fills the fixed height and cuts off whatever overflows, so images of
            // other shapes leave no gaps.
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            images.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            MeaGlide.with(this).load(url).into(image);
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no arguments, or with the flag false, the screen counts as opened from the menu.
        if (getArguments() != null && getArguments().getBoolean("fromDashboard")) {
            enableBackButton();
        } else {
            enableMenuButton();
        }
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
