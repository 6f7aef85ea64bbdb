/*
 * Shows the user's conventions, or communities, as one list on phones or as separate upcoming and
 * past grids on tablets, and reloads them on a pull-down gesture. onStart looks up the views,
 * builds the adapters, and adds scroll listeners that enable swipe-to-refresh only while the
 * content is at its top. It then calls updateView and performDataUpdate(false) to fill the
 * adapters. A refresh fetches conventions from ConventionController and, when logged in, the
 * profile from ProfileController. Each success callback sets a ready flag and calls
 * performDataUpdate(true), which reloads the adapters and runs updateView again to choose between
 * a two-factor hint, an empty message and the lists.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.refac.ConventionController;
import net.caldetra.mea.controll.refac.user.ProfileController;
import net.caldetra.mea.database.ConfigurationData;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.network.core.eLoadingType;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.adapter.ConventionGridViewAdapter;
import net.caldetra.mea.view.adapter.ConventionListAdapter;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.MeaGridView;
import net.caldetra.mea.view.customViews.MeaListView;
import net.caldetra.mea.view.customViews.text.MeaLightTextView;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * The constructor used fixes the mode: the ids constructor gives convention mode filtered by those
 * ids, and the no-argument constructor gives community mode; both values go unchanged to every
 * adapter the fragment creates.
 */
public class ConventionFragment extends MeaFragment {

    private static final String TAG = "Convention";
    private String mName;
    private ConventionListAdapter mConventionListAdapter;
    private LinearLayout mConventionOverview;
    private MeaListView mConventionListView;
    private ScrollView mTabletScrollView;
    private GridView mConventionGridViewUpcoming;
    private GridView mConventionGridViewPast;
    private MeaLightTextView mPeriodePast;
    private MeaLightTextView mPeriodeUpcoming;
    private LinearLayout mPeriodePastWrapper;
    private LinearLayout mPeriodeUpcomingWrapper;
    //Swipe to refresh
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Cleared when a pull is accepted and set back by a runnable posted 60000 ms later, so at most
     * one pull per minute starts a fetch; onCreateView also resets it to true for each new view.
     */
    private boolean mAbleToRefresh = true;
    private MeaLightTextView mNoConvention;
    /**
     * Set by either scroll listener and cleared when a refresh starts; on phones
     * performDataUpdate(true) restores the adapter's position only when this is true.
     */
    private boolean mHasUserScrolled = false;
    private long mConvDataReqStartTime;
    private ConventionQueries mConventionQueries;
    /**
     * performDataUpdate(true) does its work only while at least one of these two flags is true; a
     * refresh clears them and the fetch callbacks set them again.
     */
    private boolean mConvUpdateReady = false;
    private boolean mProfileUpdateReady = false;
    /**
     * Static, so it holds scroll listeners from every instance; onPause detaches each of them from
     * the current tablet scroll view tree and empties it.
     */
    private static List<ViewTreeObserver.OnScrollChangedListener> sScrollViewContainer = new ArrayList<>();
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    private ViewTreeObserver mTabletScrollViewTree;

    private ConventionGridViewAdapter mConventionGridViewAdapter[] = new ConventionGridViewAdapter[2];  //Adapter for the tablet version upcoming = 0 past = 1
    private boolean mIsCommunity = false;
    /**
     * Handed to every adapter; the community constructor leaves it at "all".
     */
    private String mConventionIds = "all";

    public ConventionFragment(String ids){
        mConventionIds = ids;
        mIsCommunity = false;
    }

    /**
     * In community mode updateView counts ConventionQueries communities instead of adapter items,
     * and the past grid never receives an adapter.
     */
    public ConventionFragment(){
        mIsCommunity = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which reads mColors for the background of the inflated layout.
        mColors.updateAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the convention list layout
        mConventionOverview = (LinearLayout) inflater.inflate(R.layout.convention_list, container, false);
        mConventionOverview.setBackgroundColor(mColors.getBackgroundColor());
        mAbleToRefresh = true;
        return mConventionOverview;
    }


    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Must be fetched before updateView below, which reads communities and upcoming and past
        // counts from it.
        mConventionQueries = ConventionQueries.getInstance();
        mPiwikTracker.trackScreenView("convention-list", null, mActivity.getApplicationContext());
        // Init Swipe to Refresh
        initSwipeToRefresh();
        // Init adapter
        if (Utils.isTablet(mActivity)) {
            mConventionGridViewUpcoming = (MeaGridView) mConventionOverview.findViewById(R.id.conventionGridViewUpcoming);
            mConventionGridViewPast = (MeaGridView) mConventionOverview.findViewById(R.id.conventionGridViewPast);
            // Both grid adapters are built the same way; performDataUpdate later calls
            // refreshData(false) on index 0 and refreshData(true) on index 1, which splits them
            // into the upcoming and past grids.
            mConventionGridViewAdapter[0] = new ConventionGridViewAdapter(mActivity, R.layout.convention_item, this, mIsCommunity, mConventionIds);
            mConventionGridViewAdapter[1] = new ConventionGridViewAdapter(mActivity, R.layout.convention_item, this, mIsCommunity, mConventionIds);
            mTabletScrollView = mConventionOverview.findViewById(R.id.conventionScrollGridView);


            // Runs on every layout pass; each pass replaces the scroll listener of the pass
            // before. It is kept in sScrollViewContainer so onPause can remove it.
            mOnGlobalLayoutListener=new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // The observer is looked up again on each pass because an Android
                    // ViewTreeObserver can stop being valid; the stored reference is what onPause
                    // and onResume use.
                    mTabletScrollViewTree = mTabletScrollView.getViewTreeObserver();
                    // Removing the previous pass's listener from both the static list and the tree
                    // first keeps just one listener of this instance attached; on the first pass
                    // there is none yet.
                    sScrollViewContainer.remove(mOnScrollChangedListener);
                    mTabletScrollViewTree.removeOnScrollChangedListener(mOnScrollChangedListener);
                    mOnScrollChangedListener=new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            mHasUserScrolled = true;
                            // Refresh is enabled only at scroll offset 0, so a downward drag
                            // inside a scrolled grid scrolls it instead of refreshing: at scrollY
                            // 120 the layout is disabled, and back at 0 it is enabled again.
                            float y = mTabletScrollView.getScrollY();
                            if (y != 0) {
                                mSwipeRefreshLayout.setEnabled(false);
                            }
                            else {
                                mSwipeRefreshLayout.setEnabled(true);
                            }
                        }
                    };
                    sScrollViewContainer.add(mOnScrollChangedListener);
                    mTabletScrollViewTree.addOnScrollChangedListener(mOnScrollChangedListener);
                }
            };

            // Registered on the scroll view, so the scroll listener is first attached only after
            // the first layout pass; until then mTabletScrollViewTree stays null.
            mTabletScrollView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
        else {
            // Get ConventionList View from layout
            mConventionListView = mConventionOverview.findViewById(R.id.conventionListView);
            enableSaveListViewPosition(mConventionListView);
            // Create and register adapter
            mConventionListAdapter = new ConventionListAdapter(mActivity, R.layout.convention_item, this, mIsCommunity, mConventionIds);

            mConventionListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Any change of scroll state counts as user scrolling, including a fling
                    // coming to rest.
                    mHasUserScrolled = true;
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    boolean enabled;

                    // With visible rows both tests must hold: firstVisibleItem 0 with the first
                    // row's top at -40 means the list is partly scrolled, so refresh stays off.
                    // With no rows only the index decides, so an empty list keeps refresh enabled.
                    if (mConventionListView.getChildCount() > 0) {
                        // check if the first item of the list is visible
                        boolean firstItemVisible = firstVisibleItem == 0;
                        // check if the top of the first item is visible
                        boolean topOfStartItemVisible = mConventionListView.getChildAt(0).getTop() == 0;
                        // enabling or disabling the refresh layout
                        enabled = firstItemVisible && topOfStartItemVisible;
                    }

                    else {
                        enabled = firstVisibleItem == 0;
                    }

                    if(enabled) {
                        mSwipeRefreshLayout.setEnabled(true);
                    }
                    else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                }
            });
        }
        // Update the view
        updateView();
        // Start update of ConventionData
        performDataUpdate(false);
    }




    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Stops both progress indicators so none stays visible after the fragment leaves the
        // screen.
        hideSmallSpinner();
        mSwipeRefreshLayout.setRefreshing(false);
            // The list is static, so this loop removes every stored listener, including ones from
            // other instances, but only from this instance's current tree.
            for (ViewTreeObserver.OnScrollChangedListener listener: sScrollViewContainer) {
                if (listener != null &&  Utils.isTablet(mActivity) && mTabletScrollViewTree != null) {
                    mTabletScrollViewTree.removeOnScrollChangedListener(listener);
                }
            }
            sScrollViewContainer.clear();
            if (Utils.isTablet(mActivity)) {
                if (mTabletScrollView != null && mOnGlobalLayoutListener != null) {
                    // removeOnGlobalLayoutListener exists only from API 16; older versions have
                    // only removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT < 16) {
                        mTabletScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
                    } else {
                        mTabletScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                    }
                }
            } else {
                if (mConventionListView != null && mOnGlobalLayoutListener != null) {
                    if (Build.VERSION.SDK_INT < 16) {
                        mConventionListView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
                    } else {
                        mConventionListView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                    }

                }
            }
            if(ViewController.isLoadingScreenVisible())
                ViewController.hideLoadingScreen();
        super.onPause();
    }


    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        ConfigurationData.setCancelImport(false);
        // onPause detached the tablet scroll listener; it follows the scroll view again.
        if (Utils.isTablet(mActivity) && mTabletScrollViewTree != null && mOnScrollChangedListener != null) {
            // If no layout pass has run yet, the tree reference is null and nothing is added here;
            // onGlobalLayout attaches the listener later instead.
            sScrollViewContainer.add(mOnScrollChangedListener);
            mTabletScrollViewTree.addOnScrollChangedListener(mOnScrollChangedListener);
        }
        super.onResume();
    }



    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Chooses one of three states: the two-factor hint, the empty message, or the lists. The
     * tablet header views are looked up on each call before any branch uses them.
     */
    public void updateView() {
        Log.d(TAG, "updateView");
        if (Utils.isTablet(mActivity)) {
            mPeriodeUpcoming = (MeaLightTextView) mConventionOverview.findViewById(R.id.conventionPeriodUpcoming);
            mPeriodeUpcomingWrapper = (LinearLayout) mConventionOverview.findViewById(R.id.upcomingBannerWrapper);
            mPeriodePast = (MeaLightTextView) mConventionOverview.findViewById(R.id.conventionPeriodPast);
            mPeriodePastWrapper = (LinearLayout) mConventionOverview.findViewById(R.id.pastBannerWrapper);
        }

        mNoConvention = (MeaLightTextView) mConventionOverview.findViewById(R.id.noConvention);

        // Show the 2FA setup hint if two-factor auth is enabled and there is no phone number set up for the user.
        if (UserManager.INSTANCE.isLoggedIn() && mGlobalPreferences.isTwoFactorAuthEnabled() && !Utils.hasContent(UserPreferences.INSTANCE.getProfile().getMobile()) && UserPreferences.INSTANCE.getProfile().getProviderId() == null) {
            // Hide all convention views.
            if (Utils.isTablet(mActivity)){
                mPeriodeUpcomingWrapper.setVisibility(View.GONE);
                mPeriodeUpcoming.setVisibility(View.GONE);
                mPeriodePastWrapper.setVisibility(View.GONE);
                mPeriodePast.setVisibility(View.GONE);
                mConventionGridViewUpcoming.setVisibility(View.GONE);
                mConventionGridViewPast.setVisibility(View.GONE);
            } else {
                mConventionListView.setVisibility(View.GONE);
            }
            // Show label and button to guide the user to 2FA setup.
            MeaRegularTextView noNumberLabel = (MeaRegularTextView) mConventionOverview.findViewById(R.id.noNumberLabel);
            MeaButton goToTwoFactorSetupButton = (MeaButton) mConventionOverview.findViewById(R.id.toTwoFactorButton);
            // The label joins two localized strings separated by a blank line.
            noNumberLabel.setText(L.get(LKey.TF_LBL_NO_CONVENTION_AVAILABLE) + "\n\n" + L.get(LKey.TF_LBL_PLEASE_ADD_PHONE));
            noNumberLabel.setTextColor(mColors.getLighterFontColor());
            goToTwoFactorSetupButton.setText(L.get(LKey.TF_LBL_ACTIVATE_TWO_FACTOR));
            // Tapping the button switches the fragment through the shared ViewController to a new
            // Setup2FAFragment.
            goToTwoFactorSetupButton.setOnClickListener(v -> mViewController.changeFragment(new Setup2FAFragment(), false, false));

            // Show the no mobile number section.
            mConventionOverview.findViewById(R.id.noMobileNumber).setVisibility(View.VISIBLE);
        } else {
            //There is no event to show (no community or conventions attending, or none the filter lets through)
            if((mIsCommunity && mConventionQueries.getCommunities().size() == 0) || (!mIsCommunity && (Utils.isTablet(mActivity) ? mConventionGridViewAdapter[0].getCount() + mConventionGridViewAdapter[1].getCount() : mConventionListAdapter.getCount()) == 0)){
                mNoConvention.setVisibility(View.VISIBLE);
                mNoConvention.setTextColor(mColors.getLighterFontColor());
                mNoConvention.setText(L.get(LKey.MULTI_LBL_NO_CONVENTION));
                if (Utils.isTablet(mActivity)) {
                    mPeriodeUpcomingWrapper.setVisibility(View.GONE);
                    mPeriodeUpcoming.setVisibility(View.GONE);
                    mPeriodePastWrapper.setVisibility(View.GONE);
                    mPeriodePast.setVisibility(View.GONE);
                    mConventionGridViewUpcoming.setVisibility(View.GONE);
                    mConventionGridViewPast.setVisibility(View.GONE);
                } else {
                    mConventionListView.setVisibility(View.GONE);
                }
            } else {
                mNoConvention.setVisibility(View.GONE);
                if (Utils.isTablet(mActivity)) {
                    mPeriodeUpcoming.setTextColor(mColors.getCorporateBackgroundColor());
                    // In community mode only the upcoming grid is shown, with no period headers.
                    if (mIsCommunity) {
                        mConventionGridViewUpcoming.setVisibility(View.VISIBLE);
                        mPeriodeUpcomingWrapper.setVisibility(View.GONE);
                        mPeriodeUpcoming.setVisibility(View.GONE);
                        mPeriodePastWrapper.setVisibility(View.GONE);
                        mPeriodePast.setVisibility(View.GONE);
                    } else {
                        // The headers use counts from ConventionQueries, not from the adapters. 0
                        // hides the upcoming section, 1 gives the singular label, and 2 or more
                        // the plural one.
                        int upcomingCount = mConventionQueries.getUpcomingConventions().size();
                        if (upcomingCount == 0) {
                            mPeriodeUpcomingWrapper.setVisibility(View.GONE);
                            mPeriodeUpcoming.setVisibility(View.GONE);
                            mConventionGridViewUpcoming.setVisibility(View.GONE);
                            // With no upcoming section, the past banner is given the divider_upcom
                            // drawable, tinted like the other banners.
                            mPeriodePastWrapper.setBackgroundResource(R.drawable.divider_upcom);
                            mPeriodePastWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                        } else if (upcomingCount > 1) {
                            mPeriodeUpcoming.setText(L.get(LKey.MULTI_LBL_UPCOMING_EVENTS));
                            mPeriodeUpcoming.setVisibility(View.VISIBLE);
                            mPeriodeUpcomingWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                            mPeriodeUpcomingWrapper.setVisibility(View.VISIBLE);
                            mConventionGridViewUpcoming.setVisibility(View.VISIBLE);
                        } else {
                            if (!mIsCommunity) {
                                mPeriodeUpcoming.setText(L.get(LKey.MULTI_LBL_UPCOMING_EVENT));
                                mPeriodeUpcomingWrapper.setVisibility(View.VISIBLE);
                                mPeriodeUpcoming.setVisibility(View.VISIBLE);
                                mPeriodeUpcomingWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                            }
                            mConventionGridViewUpcoming.setVisibility(View.VISIBLE);
                        }
                        // Past
                        mPeriodePast.setTextColor(mColors.getCorporateBackgroundColor());
                        // A count of 0 hides only the past header and its wrapper; the past grid's
                        // visibility is not changed here.
                        int pastCount = mConventionQueries.getPastConventions().size();
                        if (pastCount == 0) {
                            mPeriodePastWrapper.setVisibility(View.GONE);
                            mPeriodePast.setVisibility(View.GONE);
                        } else if (pastCount > 1) {
                            mPeriodePast.setText(L.get(LKey.MULTI_LBL_PAST_EVENTS));
                            mPeriodePast.setVisibility(View.VISIBLE);
                            mConventionGridViewPast.setVisibility(View.VISIBLE);
                            mPeriodePastWrapper.setVisibility(View.VISIBLE);
                            mPeriodePastWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            mPeriodePast.setText(L.get(LKey.MULTI_LBL_PAST_EVENT));
                            mPeriodePast.setVisibility(View.VISIBLE);
                            mConventionGridViewPast.setVisibility(View.VISIBLE);
                            mPeriodePastWrapper.setVisibility(View.VISIBLE);
                            mPeriodePastWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                } else {
                    // On phones a single list holds all entries, separated by dividers in the
                    // theme's separator colour.
                    mConventionListView.setVisibility(View.VISIBLE);
                    mConventionListView.setDivider(new ColorDrawable(mColors.getSeparatorColor()));
                }
            }
        }
    }

    /**
     * The check passes when conventionUpdate is false or either ready flag is set. For example,
     * performDataUpdate(true) with both flags false does nothing. The null checks skip the work
     * until onStart has looked up the views and built the adapters.
     */
    private void performDataUpdate(boolean conventionUpdate) {
        if (mProfileUpdateReady || mConvUpdateReady || !conventionUpdate) {
            if (Utils.isTablet(mActivity)) {
                if (mConventionGridViewAdapter != null && mConventionGridViewPast != null && mConventionGridViewUpcoming != null) {
                    mConventionGridViewAdapter[0].refreshData(false);
                    mConventionGridViewAdapter[1].refreshData(true);

                    // Adapters are attached when a grid has none or onStart made new ones, and only
                    // refreshed after that. In community mode the past grid stays without an
                    // adapter, so the upcoming adapter is set again on every call.
                    if (mConventionGridViewUpcoming.getAdapter() != mConventionGridViewAdapter[0] || mConventionGridViewPast.getAdapter() != mConventionGridViewAdapter[1]) {
                        mConventionGridViewUpcoming.setAdapter(mConventionGridViewAdapter[0]);
                        if (!mIsCommunity) {
                            mConventionGridViewPast.setAdapter(mConventionGridViewAdapter[1]);
                        }
                    }

                    // Runs after the refresh so the counts and visibility match the reloaded data.
                    updateView();
                }
            } else {
                if (mConventionListView != null && mConventionListAdapter != null) {
                    mConventionListAdapter.refreshData();
                    updateView();
                    // The position is read before setAdapter, because re-attaching the adapter
                    // resets the list to its top. It is restored only after a refresh during which
                    // the user scrolled.
                    int index = mConventionListAdapter.getCurrentPos();
                    mConventionListView.setAdapter(mConventionListAdapter);
                    if (conventionUpdate) {
                        if (mHasUserScrolled) {
                            mConventionListView.setSelection(index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Wires the pull gesture to a rate-limited fetch that the ready flags and performDataUpdate
     * complete.
     */
    private void initSwipeToRefresh() {
        //Swipe to refresh init
        mSwipeRefreshLayout = (SwipeRefreshLayout) (mConventionOverview.findViewById(R.id.conventionSwipeRefresh));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Example: a pull at 0 s fetches, a pull at 30 s only stops the indicator, and
                // after 60 s pulls are accepted again.
                if (mAbleToRefresh) {
                    mAbleToRefresh = false;
                    mSwipeRefreshLayout.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAbleToRefresh = true;
                        }
                    }, 60000);
                    // Checking isRunning keeps a pull from starting a second fetch while one is in
                    // progress.
                    if(!ConventionController.INSTANCE.isRunning()) {
                        // When logged in, sendSetupRequest sets mConvUpdateReady back to true at
                        // once, so performDataUpdate(true) will go through for whichever callback
                        // arrives first.
                        mConvUpdateReady = false;
                        showSmallSpinner();
                        if(UserManager.INSTANCE.isLoggedIn()){
                            mProfileUpdateReady = false;
                            sendSetupRequest();
                        }
                        // Reset here so the phone list returns to its saved position only if the
                        // user scrolls while the fetch runs.
                        mHasUserScrolled = false;

                        // On success the indicator stops, the conventions count as ready and the
                        // view is rebuilt with conventionUpdate set, which enables the readiness
                        // check and position restore. On failure the indicator stops and the error
                        // is shown. The title-bar spinner of the NOTIFICATION loading type hides
                        // when the fetch ends, success or failure.
                        ConventionController.INSTANCE.fetchConventions(eLoadingType.NOTIFICATION, networkResult -> {
                            hideSmallSpinner();
                            mSwipeRefreshLayout.setRefreshing(false);
                            mConvUpdateReady = true;
                            performDataUpdate(true);
                            return null;
                        }, () -> {
                            hideSmallSpinner();
                            mSwipeRefreshLayout.setRefreshing(false);
                            Utils.showToastMessage(L.get(LKey.ALERT_MSG_INTERNET_ERROR), mActivity);
                            return null;
                        });
                    } else {
                        // A pull while another fetch runs only stops the indicator.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }else{
                    // A pull inside the 60-second window only stops the indicator.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * The null second argument passes no failure handler, so a failed profile fetch triggers no
     * update from here.
     */
    private void sendSetupRequest() {
        mConvUpdateReady = true;
        ProfileController.INSTANCE.fetchGlobalProfile(() -> {
            mProfileUpdateReady = true;
            performDataUpdate(true);
            return null;
        }, null);
    }

    @Override
    public String getName() {
        // Null until setName is called.
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
