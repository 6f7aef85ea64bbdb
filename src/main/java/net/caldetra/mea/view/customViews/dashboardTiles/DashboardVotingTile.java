/*
 * Takes all behaviour from VotingTile and only supplies the dashboard layout.
 */
package net.caldetra.mea.view.customViews.dashboardTiles;

import android.content.Context;
import android.util.AttributeSet;

import net.caldetra.mea.R;

/**
 * The dashboard's voting tile with its layout.
 */
public class DashboardVotingTile extends VotingTile {

    public DashboardVotingTile(Context context) {
        super(context);
    }

    public DashboardVotingTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateLayout() {
        // Inflates with this tile as the parent, so the layout's views become its children.
        inflate(getContext(), R.layout.dashboard_voting_tile, this);
    }
}
