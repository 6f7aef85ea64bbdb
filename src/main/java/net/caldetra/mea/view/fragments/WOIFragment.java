/*
 * Shows one wall of ideas from the local database: its name, then its posts inflated one by one
 * into a list. onStart sets the title and chooses between a back button and the menu button.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.model.greenDao.WallOfIdea;
import net.caldetra.mea.model.greenDao.WoiPost;
import net.caldetra.mea.model.greenDao.WoiPostDao;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * A wall of ideas: its name and its posts. Arguments: "woi_id" (the wall) and "woi_nav" (1 when
 * opened from another screen, which gives it a back button instead of the menu button).
 */
public class WOIFragment extends MeaFragment {

    /**
     * Static, so every instance of this fragment shares one name.
     */
    private static String mName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.woi_fragment, container, false);
        layout.setBackgroundColor(mColors.getLighterBackgroundColor());
        // getLong gives 0 when the "woi_id" key is absent.
        long wallId = getArguments().getLong("woi_id");
        // A missing wall leaves the name empty; its posts are still queried by the same id.
        WallOfIdea wall = mDaoSession.getWallOfIdeaDao().load(wallId);
        MeaRegularTextView wallName = (MeaRegularTextView) layout.findViewById(R.id.woiName);
        wallName.setText(wall != null ? wall.getName() : "");
        LinearLayout posts = (LinearLayout) layout.findViewById(R.id.woiPosts);
        List<WoiPost> list = mDaoSession.getWoiPostDao().queryBuilder()
                .where(WoiPostDao.Properties.WallOfIdea_id.eq(wallId)).orderDesc(WoiPostDao.Properties.Id).list();
        for (WoiPost post : list) {
            // Inflated against the list for its layout params but not attached, because addView
            // below attaches it.
            MeaRegularTextView text = (MeaRegularTextView) inflater.inflate(R.layout.item_woi_post, posts, false);
            text.setText(post.getText());
            text.setBackgroundColor(mColors.getBackgroundColor());
            posts.addView(text);
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(L.get(LKey.ED_BTN_WOI));
        // getInt gives 0 for a missing key, so any value other than 1 shows the menu button.
        if (getArguments().getInt("woi_nav") == 1) {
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
