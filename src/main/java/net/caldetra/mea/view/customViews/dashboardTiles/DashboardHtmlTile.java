/*
 * Takes all behaviour from HtmlTile and only supplies the dashboard layout.
 */
package net.caldetra.mea.view.customViews.dashboardTiles;

import android.content.Context;
import android.util.AttributeSet;

import net.caldetra.mea.R;

/**
 * The dashboard's HTML tile with its layout.
 */
public class DashboardHtmlTile extends HtmlTile {

    public DashboardHtmlTile(Context context) {
        super(context);
    }

    public DashboardHtmlTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateLayout() {
        // Inflates with this tile as the parent, so the layout's views become its children.
        inflate(getContext(), R.layout.dashboard_html_tile, this);
    }
}
