/*
 * Builds the dashboard once per view. It reads the stored dashboard items in query order and turns
 * each one into a tile view by its type. The tiles are stacked at a fixed height, each with a
 * bottom margin. onStart sets the convention's name as the title.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.database.customQueries.DashboardQueries;
import net.caldetra.mea.database.customQueries.GalleryQueries;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.view.customViews.dashboardTiles.DashboardGalleryTile;
import net.caldetra.mea.view.customViews.dashboardTiles.DashboardHtmlTile;
import net.caldetra.mea.view.customViews.dashboardTiles.DashboardQRCodeTile;
import net.caldetra.mea.view.customViews.dashboardTiles.DashboardVotingTile;

import org.json.JSONObject;

/**
 * The current convention's dashboard: its tiles (html, gallery, qrcode, voting) in their order.
 */
public class DashboardFragment extends MeaFragment {

    private String mName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dashboard_fragment, container, false);
        layout.setBackgroundColor(mColors.getLighterBackgroundColor());
        LinearLayout tiles = layout.findViewById(R.id.dashboardContainer);
        int height = (int) getResources().getDimension(R.dimen.dashboard_tile_height);
        // Only tiles that were actually added are counted, so a voting tile gets its position
        // among the shown tiles. For html, then an unknown type, then voting, the voting tile gets
        // 1.
        int counter = 0;
        for (DashboardItems item : DashboardQueries.getInstance().getDashboardItems()) {
            View tile = createTile(item, counter);
            // Unknown types give null and are skipped without leaving a gap.
            if (tile != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.FlipLayoutVerticalMarginPreLollipop));
                tiles.addView(tile, params);
                counter++;
            }
        }
        return layout;
    }

    private View createTile(DashboardItems item, int counter) {
        // String.valueOf turns a null type into "null", which falls to the default case instead of
        // throwing in the switch.
        switch (String.valueOf(item.getType())) {
            case "html":
                return new DashboardHtmlTile(mActivity).generateHtmlTile(item);
            case "gallery":
                String ids = "";
                try {
                    // The item's data is JSON whose "ids" string names the galleries. Invalid JSON
                    // is logged and leaves "" for the image query.
                    ids = new JSONObject(item.getData()).optString("ids", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new DashboardGalleryTile(mActivity).generateGalleryTile(item, GalleryQueries.getInstance().getImageUrls(ids));
            case "qrcode":
                return new DashboardQRCodeTile(mActivity).generateQRCodeTile(item);
            case "voting":
                DashboardVotingTile votingTile = new DashboardVotingTile(mActivity);
                // Unlike the other types, the voting tile view itself is returned, after its
                // counter is set and it is generated.
                votingTile.setCounter(counter);
                votingTile.generateVotingTile(item);
                return votingTile;
            default:
                return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Convention convention = mDaoSession.getConventionDao().load(mGlobalPreferences.getCurrentConventionLong());
        // A convention id with no stored row leaves the title empty.
        setTitle(convention != null ? convention.getName() : "");
        enableMenuButton();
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
