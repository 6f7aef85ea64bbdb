/*
 * Takes all behaviour from QRCodeTile and only supplies the dashboard layout.
 */
package net.caldetra.mea.view.customViews.dashboardTiles;

import android.content.Context;
import android.util.AttributeSet;

import net.caldetra.mea.R;

/**
 * The dashboard's QR code tile with its layout.
 */
public class DashboardQRCodeTile extends QRCodeTile {

    public DashboardQRCodeTile(Context context) {
        super(context);
    }

    public DashboardQRCodeTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateLayout() {
        // Inflates with this tile as the parent, so the layout's views become its children.
        inflate(getContext(), R.layout.dashboard_qrcode_tile, this);
    }
}
