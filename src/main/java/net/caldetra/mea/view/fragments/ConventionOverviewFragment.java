/*
 * Shows the convention overview: a ViewPager with up to two tabs, one for communities and one for
 * conventions, plus top-bar buttons and a drop-down "more" menu that links to imprint, policy,
 * terms, cookies and settings. onCreateView inflates the layout and registers this fragment as a
 * color notifier and back-button listener, and onDestroy removes both registrations. Each onStart
 * rebuilds mTabbedNavigation from ConventionQueries and GlobalPreferences, hands that same list to
 * a new ConventionPagerAdapter, and sets up the tab bar. Each onResume then sets the top-bar
 * buttons through initOnClickListener. mConventionIds comes from a constructor or from a deep link
 * and is passed on to the convention tab.
 */
package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.interfaces.UpdateColorsNotifier;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.SmartTabUtil;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

public class ConventionOverviewFragment extends MeaFragment implements BackButtonListener, UpdateColorsNotifier {

    private static final String TAG = "ConventionOverviewFragment";

    /**
     * Index of the selected tab, updated in onPageSelected. It survives repeated onStart calls, so
     * the rebuilt tab bar reselects the same tab.
     */
    private int mCurrentSelection = 0;
    /**
     * Tab type codes in display order: 0 is the community tab and 1 is the convention tab. The
     * adapter keeps this same list instance, so its count and titles read from it.
     */
    private List<Integer> mTabbedNavigation = new ArrayList<>();

    private View mLayout;
    /**
     * Convention ids handed to the convention tab: "all" by default, or a JSON-style array such as
     * "[12,34]" after a deep link.
     */
    private String mConventionIds = null;

    public ConventionOverviewFragment(){
        this.mConventionIds = "all";
    }

    /**
     * A null id, the literal string "null" and the empty string all fall back to "all".
     */
    public ConventionOverviewFragment(String conventionIds){
        if (conventionIds != null && !conventionIds.equals("null") && !conventionIds.isEmpty()) {
            this.mConventionIds = conventionIds;
        } else {
            this.mConventionIds = "all";
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayout = inflater.inflate(R.layout.convention_overview_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());

        // Registered here and removed in onDestroy, so each view creation must be matched by a
        // destroy.
        MeaColor.getInstance().addUpdateColorsNotifier(this);

        mActivity.setBackButtonListener(this);
        mColors.updateMainColors();

        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On every start with a logged-in user, the profile's setup-complete time is set to the
        // current time in milliseconds.
        if (UserManager.INSTANCE.isLoggedIn()) {
            UserPreferences.INSTANCE.getProfile().setSetupCompleteUnixTimestamp(System.currentTimeMillis());
        }


        // onStart runs on each start and is also called again after a language change, so the list
        // is emptied first to avoid duplicate tabs.
        mTabbedNavigation.clear();

        List<Convention> communities = ConventionQueries.getInstance().getCommunities();
        List<Convention> conferences = ConventionQueries.getInstance().getConventionList();

        // Worked cases with no current convention: 3 communities and 2 conferences give [0,1]; 0
        // communities give [1], even with no conferences. With a current convention set, only
        // conferences add tab 1, so zero conferences leave the list empty and the pager has no
        // pages.
        if(communities.size() > 0
                && GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()){
            mTabbedNavigation.add(0);
        }
        if((communities.size() == 0 && GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()) || (conferences.size() > 0)){
            mTabbedNavigation.add(1);
        }

        final ViewPager viewPager = (ViewPager) mLayout.findViewById(R.id.conventionViewPager);
        // A fresh adapter on the child fragment manager is built on every start, wrapping the list
        // that was just refilled.
        final ConventionPagerAdapter adapter = new ConventionPagerAdapter(getChildFragmentManager(), mTabbedNavigation, mConventionIds);
        viewPager.setAdapter(adapter);

        final SmartTabLayout conventionTabBar = (SmartTabLayout) mLayout.findViewById(R.id.viewpagertabConvention);

        // Page 0's title is taken even when the list is empty; getPageTitle then returns the
        // convention label.
        mTitleName = adapter.getPageTitle(0).toString();
        // A size above 1 only happens with both codes present, so the tab bar appears only for
        // [0,1]. In every other case it is hidden and the single page shows without tabs.
        if(communities.size() > 0 && mTabbedNavigation.size() > 1) {
            mViewController.setSlideOutMenuEnabled(false);
            conventionTabBar.setBackgroundColor(mColors.getLighterBackgroundColor());
            conventionTabBar.setDistributeEvenly(true);
            conventionTabBar.setViewPager(viewPager);
            conventionTabBar.setDividerColors(mColors.getSeparatorColor());
            conventionTabBar.setSelectedIndicatorColors(mColors.getCorporateBackgroundColor());
            conventionTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    changeTextColor(conventionTabBar, position);
                    mCurrentSelection = position;
                    setTitle(adapter.getPageTitle(position).toString());
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // First all tabs are colored as if tab 0 were selected. Then the stored tab is clicked
            // so the pager moves back to it, and the colors are redone for that tab.
            changeTextColor(conventionTabBar, 0);

            conventionTabBar.getTabAt(mCurrentSelection).callOnClick();
            changeTextColor(conventionTabBar, mCurrentSelection);

            // The typeface is applied after setViewPager, once the tab views exist.
            SmartTabUtil.INSTANCE.setTypeface(conventionTabBar);
        } else {
            conventionTabBar.setVisibility(View.GONE);
        }

        setTitle(mTitleName);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The top-bar buttons are reassigned on every resume, after onStart has built the pager.
        initOnClickListener();
    }

    private void insertMoreFunctionality() {
        // slide distance of the more menu depends on how many optional entries are shown
        float y;
        // Fractions of the parent height: terms and cookie text both present gives 0.5. Only one
        // of them gives 0.4. Neither gives 0.4 - 0.1, about 0.3.
        if (Utils.prepareContent(mGlobalPreferences.getTerms()).toString().isEmpty()) {
            y = 0.4f;
        } else {
            y = 0.5f;
        }
        if (Utils.prepareContent(mGlobalPreferences.getCookie()).toString().isEmpty()) {
            y -= 0.1f;
        }

        // Slides the menu down from y parent heights above its place to its resting position.
        final Animation animTopIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -y,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        animTopIn.setDuration(300);

        // The exact reverse of animTopIn. It ends y parent heights above, where the listener below
        // hides the views.
        final Animation animTopOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -y
        );
        animTopOut.setDuration(300);

        // The menu and its hide button are set to GONE only when the slide-out ends, so the menu
        // stays visible while it animates away.
        animTopOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayout.findViewById(R.id.moreLayout).setVisibility(View.GONE);
                mLayout.findViewById(R.id.clickToHideMoreButton).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The right button toggles on the menu's visibility. A GONE menu is shown together with
        // the hide button and slides in; otherwise it slides out. clearAnimation stops any slide
        // still running.
        enableRightMultiPurposeButton(R.drawable.ic_more_vert_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout moreLayout = (LinearLayout) mLayout.findViewById(R.id.moreLayout);
                if (moreLayout.getVisibility() == View.GONE) {
                    moreLayout.setVisibility(View.VISIBLE);
                    mLayout.findViewById(R.id.clickToHideMoreButton).setVisibility(View.VISIBLE);
                    moreLayout.clearAnimation();
                    moreLayout.startAnimation(animTopIn);
                } else {
                    moreLayout.clearAnimation();
                    moreLayout.startAnimation(animTopOut);
                }
            }
        });

        // The hide button is made visible together with the menu. Tapping it closes the menu only
        // while the menu is visible.
        mLayout.findViewById(R.id.clickToHideMoreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout moreLayout = (LinearLayout) mLayout.findViewById(R.id.moreLayout);
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.clearAnimation();
                    moreLayout.startAnimation(animTopOut);
                }
            }
        });

        MeaRegularTextView imprintItem = (MeaRegularTextView) mLayout.findViewById(R.id.imprintItem);
        imprintItem.setText( L.get(LKey.IMPRINT_BTN_SEGMENTED_CONTROL_IMPRINT));
        imprintItem.disableColorChange();
        imprintItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu item opens an ImprintFragment with a different argument: false here,
                // then 1, 2 and 3 for policy, terms and cookies. Each item then slides the menu
                // out if it is open.
                mViewController.changeFragment(new ImprintFragment(false), true, true, false);
                LinearLayout moreLayout = (LinearLayout) mLayout.findViewById(R.id.moreLayout);
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.clearAnimation();
                    moreLayout.startAnimation(animTopOut);
                }
            }
        });

        MeaRegularTextView privacyItem = (MeaRegularTextView) mLayout.findViewById(R.id.privacyItem);
        privacyItem.setText( L.get(LKey.IMPRINT_BTN_SEGMENTED_CONTROL_POLICY));
        privacyItem.disableColorChange();
        privacyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewController.changeFragment(new ImprintFragment(1), true, true, false);
                LinearLayout moreLayout = (LinearLayout) mLayout.findViewById(R.id.moreLayout);
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.clearAnimation();
                    moreLayout.startAnimation(animTopOut);
                }
            }
        });

        MeaRegularTextView termsItem = (MeaRegularTextView) mLayout.findViewById(R.id.termsItem);
        // The terms item is hidden under the same empty-text test that shortened the slide
        // distance above, so the distance matches the items shown.
        if (Utils.prepareContent(mGlobalPreferences.getTerms()).toString().isEmpty()) {
            termsItem.setVisibility(View.GONE);
        } else {
            termsItem.setText(L.get(LKey.IMPRINT_BTN_SEGMENTED_CONTROL_TERMS));
            termsItem.disableColorChange();
            termsItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewController.changeFragment(new ImprintFragment(2), true, true, false);
                    LinearLayout moreLayout = (LinearLayout) mLayout.findViewById(R.id.moreLayout);
                    if (moreLayout.getVisibility() == View.VISIBLE) {
                        moreLayout.clearAnimation();
                        moreLayout.startAnimation(animTopOut);
                    }
                }
            });
        }

        MeaRegularTextView cookieItem = (MeaRegularTextView) mLayout.findViewById(R.id.cookieItem);
        if (Utils.prepareContent(mGlobalPreferences.getCookie()).toString().isEmpty()) {
            cookieItem.setVisibility(View.GONE);
        } else {
            cookieItem.setText(L.get(LKey.IMPRINT_BTN_SEGMENTED_CONTROL_COOKIES));
            cookieItem.disableColorChange();
            cookieItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewController.changeFragment(new ImprintFragment(3), true, true, false);
                    LinearLayout moreLayout = (LinearLayout) mLayout.findViewById(R.id.moreLayout);
                    if (moreLayout.getVisibility() == View.VISIBLE) {
                        moreLayout.clearAnimation();
                        moreLayout.startAnimation(animTopOut);
                    }
                }
            });
        }

        MeaRegularTextView settingsItem = (MeaRegularTextView) mLayout.findViewById(R.id.settingsItem);
        settingsItem.setText(L.get(LKey.SETTINGS_NAV_ITEM_TITLE));
        settingsItem.disableColorChange();

        // Unregisters itself when the modal closes, so it fires once per opening. When
        // hasLanguageChanged("") reports a change, onStart reruns to rebuild the tabs and their
        // localized titles.
        final ModalListener modalListener = new ModalListener() {
            @Override
            public void onModalIsReady() {

            }

            @Override
            public void onModalIsClosed() {
                ViewController.getInstance().removeModalListener(this);
                if(mGlobalPreferences.hasLanguageChanged("")){
                    onStart();
                }
            }
        };

        settingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is added only when no current convention is set, matching the case
                // in which this menu is built at all.
                if(mGlobalPreferences.getCurrentConventionString().isEmpty()){
                    ViewController.getInstance().addModalListener(modalListener);
                }
                mViewController.addFragment(new SettingsFragment(), true, true, true);
                LinearLayout moreLayout = (LinearLayout) mLayout.findViewById(R.id.moreLayout);
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.clearAnimation();
                    moreLayout.startAnimation(animTopOut);
                }
            }
        });
    }

    /**
     * With no current convention, the slide-out menu button is replaced by the more menu. The left
     * button shows the profile when a user is logged in and either login flag is on; otherwise it
     * shows a back arrow. With a current convention, only the menu button is enabled.
     */
    private void initOnClickListener(){
        if(GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()){
            disableMenuButton();
            insertMoreFunctionality();
            if(UserManager.INSTANCE.isLoggedIn() && (mGlobalPreferences.getLoginEnabled() || mGlobalPreferences.getLoginProvider())){
                enableProfileButton();
            } else {
                enableLeftMultiPurposeButton(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With an empty back stack there is nothing to pop, so the global splash
                        // screen replaces this fragment instead.
                        if(getFragmentManager().getBackStackEntryCount() == 0) {
                            mViewController.changeFragment(new SplashscreenGlobalFragment(), false, true, true);
                        } else {
                            getFragmentManager().popBackStack();
                        }
                    }
                });
            }
        } else {
            enableMenuButton();
        }
    }

    /**
     * On tap, the listener is first swapped for a no-op and the profile is opened. The real
     * listener comes back after 2000 ms, so taps in that window open nothing further.
     */
    public void enableProfileButton(){
        enableLeftMultiPurposeButton(R.drawable.profile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableProfileButton();
                mViewController.changeFragment(new ProfileFragment(), true, false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableProfileButton();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Keeps the profile icon in place but gives it a listener that does nothing.
     */
    public void disableProfileButton(){
        enableLeftMultiPurposeButton(R.drawable.profile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void backButtonPressed() {
        // A logged-out user with an empty back stack goes to the global splash screen. Otherwise
        // this fragment unregisters itself first and then hands the press to the activity's
        // default back handling.
        if(getFragmentManager().getBackStackEntryCount() == 0 && !UserManager.INSTANCE.isLoggedIn()){
            mViewController.changeFragment(new SplashscreenGlobalFragment(), false, true, true);
        } else {
            mActivity.removeBackButtonListener(this);
            mActivity.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the listener and notifier registrations made in onCreateView.
        mActivity.removeBackButtonListener(this);
        MeaColor.getInstance().removeUpdateColorsNotifier(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
        // Only the title field is set; getName still returns null.
        mTitleName = name;
    }

    @Override
    public boolean initDeepLinkParams(String params){
        // For example "x/12-34" sets mConventionIds to "[12,34]", the JSON array the adapters
        // read. Only the second segment is used, and params without a slash leave the ids
        // unchanged. params must not be null.
        if(params.contains("/")) {

            String[] deepLinkParams = params.split("/");
            if(deepLinkParams.length > 1){
                mConventionIds = "[" + deepLinkParams[1].replace("-", ",") + "]";
            }
        }
        // The result comes from the base class; this override only adjusts mConventionIds before
        // delegating.
        return super.initDeepLinkParams(params);
    }

    /**
     * Expects the tab strip to be the first child of the SmartTabLayout, with each tab a TextView.
     * With 2 tabs and selectedItemId 1, tab 1 gets the full font color and tab 0 the font color
     * passed through changeColorSaturation with 0.25.
     */
    private void changeTextColor(SmartTabLayout tabBar, int selectedItemId){
        LinearLayout linearLayout = (LinearLayout)tabBar.getChildAt(0);

        for (int currentTabNumber = 0; currentTabNumber < linearLayout.getChildCount(); currentTabNumber++) {
            TextView currentTab = (TextView) linearLayout.getChildAt(currentTabNumber);

            if (currentTabNumber == selectedItemId) {
                currentTab.setTextColor(mColors.getFontColor());
            } else {
                currentTab.setTextColor(mColors.changeColorSaturation(mColors.getFontColor(), 0.25f));
            }
        }
    }

    /**
     * Left empty; colors are applied only when the views are built in onCreateView and onStart.
     */
    @Override
    public void updateColorsOnViews(){

    }

    /**
     * Turns the tab type codes into ConventionFragment pages: one page per code, in list order.
     */
    public static class ConventionPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the list reference passed to the constructor, not a copy.
         */
        private List<Integer> mTabbedNavigation = new ArrayList<>();
        private String mConventionIds = null;

        public ConventionPagerAdapter(FragmentManager fm, List<Integer> tabbedNavigation, String conventionIds) {
            super(fm);
            mTabbedNavigation = tabbedNavigation;
            mConventionIds = conventionIds;
        }

        @Override
        public int getCount() {
            return mTabbedNavigation.size();
        }

        @Override
        public Fragment getItem(int position) {
            // When the list is empty, getCount is 0, so this guard only matters if a page is asked
            // for outside that count.
            if(mTabbedNavigation.size() > 0) {
                int tabType = mTabbedNavigation.get(position);

                // Code 1 opens the convention list filtered by mConventionIds. Code 0 and any
                // unknown code use the no-argument ConventionFragment.
                switch (tabType) {
                    case 0:
                        return new ConventionFragment();
                    case 1:
                        return new ConventionFragment(mConventionIds);
                    default:
                        return new ConventionFragment();
                }
            }
            return new ConventionFragment();
        }

        //Tab Titles
        @Override
        public CharSequence getPageTitle(int position) {
            // The empty case returns the convention label, so the onStart call for page 0 still
            // gets a title when there are no tabs. Unknown codes also fall through to the
            // convention label below.
            if (mTabbedNavigation.size() == 0) {
                return L.get(LKey.GENERAL_LBL_CONVENTION);
            } else {
                switch (mTabbedNavigation.get(position)) {
                    case 0:
                        return L.get(LKey.GENERAL_LBL_COMMUNITY);
                    case 1:
                        return L.get(LKey.GENERAL_LBL_CONVENTION);
                }
            }

            return L.get(LKey.GENERAL_LBL_CONVENTION);
        }
    }
}
