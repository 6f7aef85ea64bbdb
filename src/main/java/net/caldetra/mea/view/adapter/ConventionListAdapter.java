/*
 * Fills a list with convention rows. In community mode the rows are communities; otherwise they
 * are upcoming conventions followed by past ones, with a header at the start of each group and
 * grayscale images for past entries. The constructor parses the id filter, builds the grayscale
 * filter and calls refreshData, which loads the list, records where the past group starts and
 * picks singular or plural header labels. getView reuses rows through ViewHolder, chooses a
 * language key, loads the feature image and then binds either the event layout or the community
 * layout. Tapping a row stores the chosen convention, syncs the profile first if a sync is
 * flagged, and then enters through enteringConvention.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.request.RequestOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.database.customQueries.LanguageQueries;
import net.caldetra.mea.interfaces.LanguageListener;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.network.core.Endpoints;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.util.EnterConventionHelper;
import net.caldetra.mea.util.LanguageDialogHelper;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.MeaGlide;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.util.profile.InternalUserSync;
import net.caldetra.mea.view.customViews.text.MeaLightTextView;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;
import net.caldetra.mea.view.fragments.ConventionFragment;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class ConventionListAdapter extends BaseAdapter{
    private static final String TAG= "ConventionListAdapter";

    /**
     * Kept for the click handler, which reads and clears the profile-sync flag through it.
     */
    private GlobalPreferences mGlobalPreferences;
    /**
     * Upcoming entries come first, then past ones; refreshData replaces this list and getCount
     * reads its size.
     */
    private List<Convention> mConventionList;
    private Activity mActivity;
    private LayoutInflater mInflater;
    private int mLayoutResourceId;
    private boolean mIsCommunity;
    private MeaColor mColors;

    /**
     * Written by each getView call, so it holds the last position bound, not a selected or visible
     * one.
     */
    private int mCurrentPos;

    /**
     * True when refreshData found no upcoming entries, so the list is all past and the past header
     * draws no divider line above it.
     */
    private boolean mNoDivider = false;

    /**
     * Header texts picked in refreshData from the group sizes; they stay empty in community mode,
     * where no header is shown.
     */
    private String mUpcomingEventLabel = "";
    private String mPastEventLabel = "";

    /**
     * Overwritten for every row in getView and only read inside that same call.
     */
    private String mStartDate;
    private String mEndDate;


    private ConventionFragment mConventionFragment;
    /**
     * Number of upcoming entries, which is also the index of the first past entry. It stays 0 in
     * community mode.
     */
    private int mPastDividerPosition = 0;
    /**
     * Grayscale filter built once in the constructor and applied to the images of past entries.
     */
    private ColorMatrixColorFilter mFilter;
    /**
     * Convention ids that the queries are limited to. The list stays empty when the filter
     * selection is "all".
     */
    private List<Long> mSelectedConventions = new ArrayList<>();

    public ConventionListAdapter(Activity activity, int layoutResourceId, ConventionFragment conventionFragment, boolean isCommunity, String filterSelection){
        Log.b(TAG, "ConventionListAdapter Constructor");
        mLayoutResourceId = layoutResourceId;
        mGlobalPreferences = GlobalPreferences.getInstance();
        mColors = MeaColor.getInstance();
        mActivity = activity;
        mInflater = mActivity.getLayoutInflater();
        mConventionFragment = conventionFragment;
        mIsCommunity = isCommunity;

        // Any value other than "all" is read as a JSON array of ids. If parsing fails partway, the
        // ids read before the error are kept and the error is only printed.
        if (!filterSelection.equals("all")){
           mSelectedConventions = new ArrayList<>();
           try {
               JSONArray tempArray = new JSONArray(filterSelection);
               for (int i = 0; i < tempArray.length(); i++) {
                  mSelectedConventions.add(tempArray.getLong(i));
               }
           } catch (JSONException e){
              e.printStackTrace();
           }
        }

        // A saturation of 0 takes out all color, which gives the gray look used for past events.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        mFilter = new ColorMatrixColorFilter(matrix);

        // Loads the rows as soon as the adapter is built, so getCount has data before the list
        // first asks for it.
        refreshData();
    }

    public void refreshData(){
        Log.b(TAG, "refreshData");
        if (mIsCommunity){
            mConventionList = ConventionQueries.getInstance().getCommunities();
        } else {
            mConventionList = ConventionQueries.getInstance().getUpcomingConventions(mSelectedConventions);
            // Recorded before the past entries are appended, so it equals the number of upcoming
            // entries. For example, 3 upcoming and 2 past give 3, and the past group starts at
            // position 3.
            mPastDividerPosition = mConventionList.size();

            if (mPastDividerPosition == 0){
                // With no upcoming entries the list holds only past entries, and the divider
                // position stays 0, so both header checks in getView land on row 0.
                mConventionList = ConventionQueries.getInstance().getPastConventions(mSelectedConventions);
                mNoDivider = true;
            } else {
                mNoDivider = false;
                // Appends to the list object returned by the upcoming query rather than building a
                // new one.
                mConventionList.addAll(ConventionQueries.getInstance().getPastConventions(mSelectedConventions));
            }

            // Plural only for more than one entry: 1 upcoming gives the singular label, 2 give the
            // plural.
            if (mPastDividerPosition > 1){
                mUpcomingEventLabel = L.get(LKey.MULTI_LBL_UPCOMING_EVENTS);
            }else{
                mUpcomingEventLabel = L.get(LKey.MULTI_LBL_UPCOMING_EVENT);
            }

            // List size minus the divider position is the number of past entries. With 3 upcoming
            // and 2 past this is 5 - 3 = 2, so the plural label is used.
            if (mConventionList.size() - mPastDividerPosition > 1){
                mPastEventLabel = L.get(LKey.MULTI_LBL_PAST_EVENTS);
            } else {
                mPastEventLabel = L.get(LKey.MULTI_LBL_PAST_EVENT);
            }
        }

        // Tells the list to call getCount and getView again with the new data.
        this.notifyDataSetChanged();
    }

    private void setCurrentPos(int currentPos){
        mCurrentPos = currentPos;
    }

    public int getCurrentPos(){
       return mCurrentPos;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    public int getCount() {
        if(mConventionList != null){
            return mConventionList.size();
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        setCurrentPos(position);

        // Rows are looked up by position in the list built by refreshData; the position is not
        // checked against getCount here.
        final Convention currentConvention = mConventionList.get(position);
        final String conventionId = String.valueOf(currentConvention.getId());

        ViewHolder viewHolder;
        View rowView;

        // The row shows this count as a "+N" badge, so 3 languages give "+2".
        int languageCount = LanguageQueries.getInstance().getConventionLanguages(String.valueOf(currentConvention.getId())).size();

        String currentLanguageKey;

        // The language is chosen in this order: the choice stored for this convention, then the
        // language returned for an empty id if this convention offers it, then the convention's
        // default key.
        if (GlobalPreferences.getInstance().isLanguageSelected(conventionId)){
           currentLanguageKey = GlobalPreferences.getInstance().getCurrentLanguage(conventionId);
        } else {
            if (LanguageQueries.getInstance().containsLanguage(GlobalPreferences.getInstance().getCurrentLanguage(""), conventionId)){
               currentLanguageKey = GlobalPreferences.getInstance().getCurrentLanguage("");
            } else {
               currentLanguageKey = LanguageQueries.getInstance().getDefaultLanguageKey(conventionId);
            }
        }

        // A new row is inflated only when there is no view to reuse. Passing false gives the row
        // the parent's layout params without attaching it; the list adds the row itself.
        if (convertView == null) {
            rowView = mInflater.inflate(mLayoutResourceId, parent, false);

            rowView.setBackgroundColor(mColors.getLighterBackgroundColor());

            viewHolder = new ViewHolder();

            viewHolder.conventionBgImage = rowView.findViewById(R.id.conventionBgImage);
            viewHolder.conventionName = rowView.findViewById(R.id.conventionName);
            viewHolder.conventionContent = rowView.findViewById(R.id.conventionContent);
            viewHolder.calendarIcon = rowView.findViewById(R.id.calendarIcon);
            viewHolder.conventionStartTime = rowView.findViewById(R.id.conventionStartTime);
            viewHolder.conventionEndTime = rowView.findViewById(R.id.conventionEndTime);
            viewHolder.locationIcon = rowView.findViewById(R.id.locationIcon);
            viewHolder.conventionCity = rowView.findViewById(R.id.conventionCity);
            viewHolder.conventionCountry = rowView.findViewById(R.id.conventionCountry);

            viewHolder.listEntry = rowView.findViewById(R.id.conventionListEntry);
            viewHolder.conventionWrapper = rowView.findViewById(R.id.conventionWrapper);
            viewHolder.conventionPeriod = rowView.findViewById(R.id.conventionPeriod);
            viewHolder.conventionDivider = rowView.findViewById(R.id.conventionDivider);

            viewHolder.languageViewContainer = rowView.findViewById(R.id.languageContainer);
            viewHolder.languageFlag = rowView.findViewById(R.id.languageFlag);
            viewHolder.languageCount = rowView.findViewById(R.id.languageCount);
            viewHolder.languageArrow = rowView.findViewById(R.id.languageArrow);

            viewHolder.languageCommunityViewContainer = rowView.findViewById(R.id.languageCommunityContainer);
            viewHolder.languageCommunityFlag = rowView.findViewById(R.id.languageCommunityFlag);
            viewHolder.languageCommunityCount = rowView.findViewById(R.id.languageCommunityCount);
            viewHolder.languageCommunityArrow = rowView.findViewById(R.id.languageCommunityArrow);

            // Set once at inflation, since a reused row already has this background.
            rowView.findViewById(R.id.conventionContentWrapper).setBackgroundColor(mColors.getLighterBackgroundColor());

            // The holder rides on the row as its tag, which lets recycled rows skip the
            // findViewById lookups.
            rowView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        // yesterday at the current time
        Calendar currentDate = Format.createCalendarInstance();
        currentDate.set(Calendar.DATE, Format.createCalendarInstance().get(Calendar.DATE) - 1);

        // Parses end dates written as year-month-day. The result is midnight of that day, which
        // the header check compares against yesterday at the current time.
        DateFormat destinationDateFormat = Format.createSimpleDateFormat("yyyy-MM-dd");

        Calendar endDate = Format.createCalendarInstance();

        try {
            // A missing end date, or the text "null", leaves endDate at the current time, which
            // counts as upcoming in the header check.
            if (currentConvention.getEnd() != null && !currentConvention.getEnd().equals("null")) {
                endDate.setTime(destinationDateFormat.parse(currentConvention.getEnd()));
            }
        } catch (ParseException e) {
            // an unparseable end date keeps the current date
        }


        // The feature image path is appended to the base URL. With the text "null", a load of ""
        // is still started on the view, so a reused row gets a new request with the placeholder
        // instead of the earlier request for another convention.
        if (!currentConvention.getFeature_image().equals("null")) {
            MeaGlide.with(rowView.getContext())
                    .load(Endpoints.INSTANCE.getC_BASE_URL()+currentConvention.getFeature_image())
                    .apply(new RequestOptions().placeholder(R.drawable.event_placeholder).dontAnimate())
                    .into(viewHolder.conventionBgImage);
        } else {
            MeaGlide.with(rowView.getContext())
                    .load("")
                    .apply(new RequestOptions().placeholder(R.drawable.event_placeholder).dontAnimate())
                    .into(viewHolder.conventionBgImage);
        }

        if (!mIsCommunity) {

            viewHolder.languageFlag.setImageResource(Utils.getFlagDrawableFromName(currentLanguageKey));

            // The label counts only the extra languages, so a convention with 3 languages shows
            // "+2".
            viewHolder.languageCount.setText("+"+(languageCount-1));

            viewHolder.languageCount.setTextColor(mColors.getCorporateBackgroundColor());
            viewHolder.languageArrow.getBackground().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

            // With a single language there is nothing to pick. The click listener is set to null
            // because a reused row may still hold one from a convention that had several
            // languages, and the flag's left margin drops from 6dp to 4dp.
            if (languageCount == 1) {
                viewHolder.languageViewContainer.setOnClickListener(null);
                viewHolder.languageArrow.setVisibility(View.GONE);
                viewHolder.languageCount.setVisibility(View.GONE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.languageFlag.getLayoutParams();
                layoutParams.leftMargin = (int) Utils.convertDpToPixel(4);

            } else {
                // Final copy of the holder, so the anonymous listener below can use it.
                final ViewHolder vh = viewHolder;

                // Built from a label plus the display name of the locale made from the language
                // key, in the device's default locale.
                String contentDescriptionText = L.get(LKey.GENERAL_LBL_LANGUAGE_SELECTED) + new Locale(currentLanguageKey).getDisplayLanguage();
                viewHolder.languageViewContainer.setContentDescription(contentDescriptionText);

                viewHolder.languageArrow.setVisibility(View.VISIBLE);
                viewHolder.languageCount.setVisibility(View.VISIBLE);

                viewHolder.languageViewContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog handles the choice for this convention id. The callback only
                        // swaps the flag image; the "+N" count stays the same.
                        LanguageDialogHelper.createDialog(new LanguageListener() {
                            @Override
                            public void onSelectedLanguage(String selectedLanguage) {
                                vh.languageFlag.setImageResource(Utils.getFlagDrawableFromName(selectedLanguage));
                            }
                        }, conventionId, L.get(LKey.SETTINGS_LBL_LANGUAGES_DESC)).show();
                    }
                });

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.languageFlag.getLayoutParams();
                layoutParams.leftMargin = (int) Utils.convertDpToPixel(6);
            }


            // A header is shown at the first row and at the first past row. When there are no
            // upcoming entries both are position 0, so there is a single header. Its text comes
            // from the end date, not from the position. Only the past header shows the divider.
            viewHolder.conventionDivider.setVisibility(View.GONE);
            // With 3 upcoming and 2 past entries, headers appear at rows 0 and 3. When every entry
            // is upcoming, the divider position equals the list size and no row reaches it.
            if (position == 0 || position == mPastDividerPosition){
                viewHolder.conventionPeriod.setVisibility(View.VISIBLE);

                // Cleared first, because a reused row may still have the grayscale filter from a
                // past entry; it is set again below if this header is past.
                viewHolder.conventionBgImage.setColorFilter(null);

                // Yesterday at the current time is the cut-off. At 10:00 on the 15th, an end date
                // of the 15th (midnight) is after the 14th at 10:00, so the row counts as
                // upcoming, while an end date of the 14th counts as past.
                if (endDate.after(currentDate)){
                    viewHolder.conventionPeriod.setText(mUpcomingEventLabel);
                } else {
                    if (mNoDivider){
                        viewHolder.conventionDivider.setVisibility(View.GONE);
                    } else {
                        viewHolder.conventionDivider.setVisibility(View.VISIBLE);
                        viewHolder.conventionDivider.setBackgroundColor(mColors.getSeparatorColor());
                    }
                    viewHolder.conventionPeriod.setText(mPastEventLabel);

                    viewHolder.conventionBgImage.setColorFilter(mFilter);
                }
            }else{
                viewHolder.conventionPeriod.setVisibility(View.GONE);

                // Rows that are not headers are grayed by position alone. When there are no
                // upcoming entries the divider position is 0, so every row is gray.
                if (position >= mPastDividerPosition){
                    viewHolder.conventionBgImage.setColorFilter(mFilter);
                }else{
                    viewHolder.conventionBgImage.setColorFilter(null);

                }
            }

            mStartDate = currentConvention.getStart();
            mEndDate = currentConvention.getEnd();

            // The raw date strings are compared. When they match, the event is treated as a single
            // day and only the end date is shown.
            if (mStartDate.equals(mEndDate)) {
                viewHolder.conventionStartTime.setVisibility(View.GONE);
            } else{
                // The same converted text is used for the label and for the content description
                // that follows.
                viewHolder.conventionStartTime.setText(Format.convert(mStartDate, null, false, false, true));
                viewHolder.conventionStartTime.setContentDescription(L.get(LKey.GENERAL_LBL_START_DATE)+": "+Format.convert(mStartDate, null, false, false, true));
                viewHolder.conventionStartTime.setTextColor(mColors.getLighterFontColor());
                viewHolder.conventionStartTime.setVisibility(View.VISIBLE);
            }

            viewHolder.conventionEndTime.setText(Format.convert(mEndDate, null, false, false, true));
            viewHolder.conventionEndTime.setContentDescription(L.get(LKey.GENERAL_LBL_END_DATE)+": "+Format.convert(mEndDate, null, false, false, true));
            viewHolder.conventionEndTime.setTextColor(mColors.getLighterFontColor());

            viewHolder.conventionPeriod.setTextColor(mColors.getCorporateBackgroundColor());

            viewHolder.calendarIcon.setColorFilter(mColors.getLighterFontColor());

            // The location icon is shown when either the city or the country is present, and
            // hidden only when both are missing.
            boolean hasLocation = false;

            // The text "null" is treated the same as an empty city.
            if (!currentConvention.getCity().equals("null") && (!currentConvention.getCity().isEmpty())){
               viewHolder.conventionCity.setText(currentConvention.getCity());
               viewHolder.conventionCity.setContentDescription(L.get(LKey.GENERAL_LBL_LOCATION)+": "+currentConvention.getCity());
               viewHolder.conventionCity.setTextColor(mColors.getLighterFontColor());
               viewHolder.conventionCity.setVisibility(View.VISIBLE);
               hasLocation = true;
            }else{
                viewHolder.conventionCity.setVisibility(View.GONE);
            }

            if (!currentConvention.getCountry().equals("null") && (!currentConvention.getCountry().isEmpty())){
               viewHolder.conventionCountry.setText(currentConvention.getCountry());
               viewHolder.conventionCountry.setTextColor(mColors.getLighterFontColor());
               viewHolder.conventionCountry.setVisibility(View.VISIBLE);
               hasLocation = true;
            } else {
                viewHolder.conventionCountry.setVisibility(View.GONE);
            }

            if (hasLocation){
                viewHolder.locationIcon.setColorFilter(mColors.getLighterFontColor());
                viewHolder.locationIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.locationIcon.setVisibility(View.GONE);
            }

            // Each mode uses its own set of language views and hides the other, because reused
            // rows can come from either mode's bindings.
            viewHolder.languageCommunityViewContainer.setVisibility(View.GONE);

        } else {

            // Same language handling as the event mode above, but bound to the community views.
            viewHolder.languageCommunityFlag.setImageResource(Utils.getFlagDrawableFromName(currentLanguageKey));

            viewHolder.languageCommunityCount.setText("+"+(languageCount-1));

            viewHolder.languageCommunityCount.setTextColor(mColors.getCorporateBackgroundColor());
            viewHolder.languageCommunityArrow.getBackground().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

            // A single language needs no picker. The listener is cleared for the same reuse reason
            // as in event mode, and the flag's margin drops to 4dp.
            if (languageCount == 1){
                viewHolder.languageCommunityViewContainer.setOnClickListener(null);
                viewHolder.languageCommunityArrow.setVisibility(View.GONE);
                viewHolder.languageCommunityCount.setVisibility(View.GONE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.languageCommunityFlag.getLayoutParams();
                layoutParams.leftMargin = (int) Utils.convertDpToPixel(4);
            } else {
                final ViewHolder vh = viewHolder;

                viewHolder.languageCommunityArrow.setVisibility(View.VISIBLE);
                viewHolder.languageCommunityCount.setVisibility(View.VISIBLE);

                viewHolder.languageCommunityViewContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        LanguageDialogHelper.createDialog(new LanguageListener() {
                            @Override
                            public void onSelectedLanguage(String selectedLanguage) {
                                vh.languageCommunityFlag.setImageResource(Utils.getFlagDrawableFromName(selectedLanguage));
                            }
                        }, conventionId, L.get(LKey.SETTINGS_LBL_LANGUAGES_DESC)).show();
                    }
                });

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.languageCommunityFlag.getLayoutParams();
                layoutParams.leftMargin = (int) Utils.convertDpToPixel(6);
            }

            viewHolder.languageViewContainer.setVisibility(View.GONE);

            // Community rows always show the separator line and never a period header.
            viewHolder.conventionDivider.setVisibility(View.VISIBLE);
            viewHolder.conventionDivider.setBackgroundColor(mColors.getSeparatorColor());

            viewHolder.conventionPeriod.setVisibility(View.GONE);

            // Community rows hide the whole date and location block.
            viewHolder.conventionWrapper.findViewById(R.id.conventionContentWrapper).setVisibility(View.GONE);
        }

        viewHolder.conventionName.setText(currentConvention.getName());

        viewHolder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The convention is stored before any sync so the sync and the entry can use it.
                // If the sync fails, it is set back to "".
                GlobalPreferences.getInstance().setCurrentConvention(String.valueOf(currentConvention.getId()));
                // Once a sync has been flagged, every tap tries it again until a sync succeeds,
                // because the failure path sets the flag back to true.
                if (mGlobalPreferences.needProfileDbSync()){
                    InternalUserSync.syncProfileWithDb(new InternalUserSync.InternalUserSyncCb() {
                        @Override
                        public void success() {
                            mGlobalPreferences.setNeedProfileDBSync(false);
                            enteringConvention(currentConvention.getId());
                        }

                        @Override
                        public void failed() {
                            mGlobalPreferences.setNeedProfileDBSync(true);
                            // Takes down the loading screen on failure, since no convention is
                            // entered that would move past it.
                            ViewController.hideLoadingScreen();
                            mGlobalPreferences.setCurrentConvention("");
                        }
                    });
                } else {
                    enteringConvention(currentConvention.getId());
                }
            }
        });

        return rowView;
    }

    /**
     * When the main menu already exists it is reset for the new convention, and a logged-in
     * user's profile sync is flagged for the next switch. Menu notifiers are cleared in every case.
     */
    private void enteringConvention(long conventionId){
        MainMenuFragment.clearMenuNotifiers();

        if (MainMenuFragment.isMainMenuFragmentInitialized()) {
            // The next switch syncs the profile only if a user is logged in now.
            GlobalPreferences.getInstance().setNeedProfileDBSync(UserManager.INSTANCE.isLoggedIn());
            MainMenuFragment.getInstance().resetMenu();
            MainMenuFragment.reset();
        }

        // Called after the menu reset and before entering, so it runs whether or not a main menu
        // existed.
        GlobalPreferences.getInstance().setUserDataSync();

        EnterConventionHelper.INSTANCE.enterConvention(conventionId);
    }

    /**
     * Caches a row's child views, found once at inflation and stored as the row's tag. It has
     * fields for both the event and the community language views, and getView hides whichever set
     * the current mode does not use.
     */
    static class ViewHolder {
        ImageView conventionBgImage;
        MeaRegularTextView conventionName;
        LinearLayout conventionContent;
        ImageView calendarIcon;
        MeaRegularTextView conventionStartTime;
        MeaRegularTextView conventionEndTime;
        ImageView locationIcon;
        MeaRegularTextView conventionCity;
        MeaRegularTextView conventionCountry;

        LinearLayout listEntry;
        LinearLayout conventionWrapper;
        MeaLightTextView conventionPeriod;
        View conventionDivider;

        LinearLayout languageViewContainer;
        ImageView languageFlag;
        MeaRegularTextView languageCount;
        ImageView languageArrow;

        LinearLayout languageCommunityViewContainer;
        ImageView languageCommunityFlag;
        MeaRegularTextView languageCommunityCount;
        ImageView languageCommunityArrow;
    }
}
