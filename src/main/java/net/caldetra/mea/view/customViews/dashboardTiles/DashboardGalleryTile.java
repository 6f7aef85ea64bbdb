/*
 * Takes all behaviour from GalleryTile and only supplies the dashboard layout.
 */
package net.caldetra.mea.view.customViews.dashboardTiles;

import android.content.Context;
import android.util.AttributeSet;

import net.caldetra.mea.R;

/**
 * The dashboard's gallery tile with its layout.
 */
public class DashboardGalleryTile extends GalleryTile {

    public DashboardGalleryTile(Context context) {
        super(context);
    }

    public DashboardGalleryTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateLayout() {
        // Inflates with this tile as the parent, so the layout's views become its children.
        inflate(getContext(), R.layout.dashboard_gallery_tile, this);
    }
}
