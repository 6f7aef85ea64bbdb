/*
 * Builds a dashboard gallery tile: generateGalleryTile parses the item's JSON into the shared
 * DashboardData singleton and reads the slide duration and sort order from it. It stores that sort
 * order on the GalleryQueries singleton, so gallery queries made elsewhere use it too. When image
 * URLs are given, it sets up the KenBurnsView from the inflated layout and adds a LoopViewPager
 * with one page per URL, linking the two so page selection drives the slideshow. Each constructor
 * calls the subclass's inflateLayout, which must inflate the views looked up by id here.
 */
package net.caldetra.mea.view.customViews.dashboardTiles;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.DashboardData;
import net.caldetra.mea.database.customQueries.GalleryQueries;
import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.view.customViews.KenBurnsView;
import net.caldetra.mea.view.customViews.LoopViewPager;
import net.caldetra.mea.view.fragments.GalleryFragment;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GalleryTile extends RelativeLayout {

    private static final String TAG = GalleryTile.class.getSimpleName();
    private Context mContext;
    /**
     * Shared singleton; generateGalleryTile hands it this item's JSON through setData before
     * reading any value from it.
     */
    private DashboardData mDashboardData = DashboardData.getInstance();

    /**
     * Every constructor calls the abstract inflateLayout while this class is still being
     * constructed, so a subclass's own field initializers have not run yet when its inflateLayout
     * executes.
     */
    public GalleryTile(Context context) {
        super(context);
        mContext = context;
        inflateLayout();
    }

    public GalleryTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflateLayout();
    }

    public GalleryTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        inflateLayout();
    }

    public GalleryTile(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        inflateLayout();
    }

    /**
     * Returns this tile for chaining; if the item data is not valid JSON, the stack trace is
     * printed and the tile comes back with no background or views configured.
     */
    public GalleryTile generateGalleryTile(DashboardItems item, List<String> listOfImageUrls) {


        try {
            final JSONObject data = new JSONObject(item.getData());
            mDashboardData.setData(data);
            int duration = mDashboardData.getDuration();

            // Any sort value other than "random" falls back to position order, and the choice
            // lands on the GalleryQueries singleton rather than on this tile.
            if(mDashboardData.getSort().equals("random")){
                GalleryQueries.getInstance().setSort(GalleryQueries.eGallerySort.random);
            }
            else{
                GalleryQueries.getInstance().setSort(GalleryQueries.eGallerySort.position);
            }

            setBackgroundResource(R.drawable.galerie);




            // With an empty list the tile keeps only its background: no slideshow, pager or click
            // handler is set up.
            if(listOfImageUrls.size() != 0) {
                final KenBurnsView ken_burns_view = (KenBurnsView) findViewById(R.id.ken_burns_view);
                ken_burns_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each image stays for the configured duration plus 2000 ms, e.g. a duration of
                // 3000 gives a 5000 ms swap, with a 1000 ms cross-fade between images.
                ken_burns_view.setSwapMs(duration + 2000);
                ken_burns_view.setFadeInOutMs(1000);
                ken_burns_view.setMaxScaleFactor(1.6f);
                ken_burns_view.setMinScaleFactor(1.0f);
                ken_burns_view.loadStrings(listOfImageUrls);

                // Pages are plain TextViews showing their index; the pager mainly tracks position,
                // and each selected index is forwarded to the slideshow.
                LoopViewPager.LoopViewPagerListener listener = new LoopViewPager.LoopViewPagerListener() {

                    @Override
                    public View OnInstantiateItem(int position) {
                        TextView textView = new TextView(mContext);
                        textView.setText(String.valueOf(position));
                        return textView;
                    }


                    @Override
                    public void onPageSelected(int position) {
                        ken_burns_view.forceSelected(position);
                    }

                    @Override
                    public void onPageScroll(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollChanged(int state) {

                    }
                };

                // Page count equals the number of URLs, so pager indices line up with the
                // slideshow's image indices.
                LoopViewPager loopViewPager = new LoopViewPager(mContext, listOfImageUrls.size(), listener);
                FrameLayout viewPagerFrame = findViewById(R.id.view_pager_frame);
                viewPagerFrame.addView(loopViewPager);
                // Gives the slideshow a reference back to the pager, completing the two-way link
                // set up by the listener above.
                ken_burns_view.setPager(loopViewPager);

                ken_burns_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Read at click time from the captured JSON; a missing "ids" key passes an
                        // empty string to GalleryFragment.
                        String gallery_id = data.optString("ids", "");

                        GalleryFragment galleryFragment = new GalleryFragment(gallery_id);
                        Bundle bundle = new Bundle();
                        // Marks in the fragment arguments that it was opened from the dashboard.
                        bundle.putBoolean("fromDashboard", true);
                        galleryFragment.setArguments(bundle);
                        ViewController.getInstance().changeFragment(galleryFragment, true, true);

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public abstract void inflateLayout();


}
