/*
 * Fills a grid of convention or community cards from the local database and lets the user pick a
 * language per entry or enter an entry. The constructor parses the optional JSON selection of
 * convention IDs and calls refreshData, which fills the list from ConventionQueries and sets the
 * greyed-out flag. getView reads that list and flag, binds each recycled card through a
 * ViewHolder, and attaches click listeners. Tapping a card stores it as the current convention,
 * runs a profile sync first if GlobalPreferences asks for one, and then goes through
 * enteringConvention, which resets any existing main menu before EnterConventionHelper takes over.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.database.customQueries.ConventionQueries;
import net.caldetra.mea.database.customQueries.LanguageQueries;
import net.caldetra.mea.interfaces.LanguageListener;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.DaoSession;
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

public class ConventionGridViewAdapter extends BaseAdapter {

	private static final String TAG = "ConventionGridAdapter";
	private DaoSession mDaoSession;
	private MeaColor mColors;
	private GlobalPreferences mGlobalPreferences;
	private List<Convention> mConventionList;
	/**
	 * Holds the IDs parsed from the constructor's JSON argument and is passed to both convention
	 * queries; it stays empty when the argument is "all".
	 */
	private List<Long> mSelectedConventions = new ArrayList<>();
	private Activity mActivity;
	private LayoutInflater mInflater;
	private Resources mResources;
	private ConventionFragment mConventionFragment;
	/**
	 * Set by refreshData to true only for past conventions, and read by getView to turn the card
	 * image greyscale.
	 */
	private boolean isGrey;
	private int mLayoutResourceId;
	/**
	 * Scratch fields that getView overwrites for each row it binds; they hold only the dates of
	 * the row bound most recently.
	 */
	private String mStartDate;
	private String mEndDate;
	private boolean mIsCommunity;
	private FragmentManager mFragmentManager;

	public ConventionGridViewAdapter(Activity activity, int layoutResourceId, ConventionFragment conventionFragment, boolean isCommunityData, String selectedConventions) {
		Log.b(TAG, "ConventionListAdapter Constructor");

		mLayoutResourceId = layoutResourceId;
		mGlobalPreferences = GlobalPreferences.getInstance();
		mColors = MeaColor.getInstance();
		mActivity = activity;
		mInflater = mActivity.getLayoutInflater();
		mResources = mActivity.getResources();
		mDaoSession = DatabaseController.getDaoSession();
		mConventionFragment = conventionFragment;
		// This flag is set only here, so a given adapter shows cards of one mode only; getView
		// hides the other mode's views but never makes them visible again.
		mIsCommunity = isCommunityData;

		// Any value other than "all" must be a JSON array of numbers, for example "[12,40]", which
		// gives the list 12 and 40. On a parse error the trace is printed, and IDs added before
		// the failing element stay in the list.
		if(!selectedConventions.equals("all")) {
			mSelectedConventions = new ArrayList<>();
			try {
				JSONArray jsonArray = new JSONArray(selectedConventions);
				for (int i = 0; i < jsonArray.length(); i++) {
					mSelectedConventions.add(jsonArray.getLong(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The first load always shows upcoming conventions; callers switch to past ones by calling
		// refreshData(true).
		refreshData(false);


	}

	/**
	 * Community mode takes precedence over the past argument, so the argument is ignored when the
	 * adapter shows communities. Only past conventions set isGrey, and notifyDataSetChanged makes
	 * the grid call getView again with the new list.
	 */
	public void refreshData(boolean past) {
		Log.b(TAG, "refreshData");

		if(mIsCommunity) {
			mConventionList = ConventionQueries.getInstance().getCommunities();
			isGrey = false;
		} else if (past) {
			mConventionList = ConventionQueries.getInstance().getPastConventions(mSelectedConventions);
			isGrey = true;
		} else {
			mConventionList = ConventionQueries.getInstance().getUpcomingConventions(mSelectedConventions);
			isGrey = false;
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Returns 0 while no query result has been assigned.
		return mConventionList != null ? mConventionList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Declared final because the click listeners created below capture the convention and its
		// ID.
		final Convention currentConvention = mConventionList.get(position);

		final String conventionId = String.valueOf(currentConvention.getId());
		// Number of languages the convention offers; it controls whether the language picker and
		// the "+n" badge are shown.
		int languageCount = LanguageQueries.getInstance().getConventionLanguages(String.valueOf(currentConvention.getId())).size();
		String currentLanguage;

		// Picks the flag language in three steps: the language saved for this convention,
		// otherwise the global language (stored under the empty key) if this convention offers it,
		// otherwise the convention's default language key.
		if(GlobalPreferences.getInstance().isLanguageSelected(conventionId)){
			currentLanguage = GlobalPreferences.getInstance().getCurrentLanguage(conventionId);
		} else if (LanguageQueries.getInstance().containsLanguage(GlobalPreferences.getInstance().getCurrentLanguage(""), conventionId)) {
			currentLanguage = GlobalPreferences.getInstance().getCurrentLanguage("");
		} else {
			currentLanguage = LanguageQueries.getInstance().getDefaultLanguageKey(conventionId);
		}


		// Inflates and looks up the child views only when there is no view to recycle; a recycled
		// row brings its ViewHolder back through the view's tag.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutResourceId, parent, false);
			convertView.setBackgroundColor(mColors.getLighterBackgroundColor());
			holder = new ViewHolder();
			holder.conventionBgImage = (ImageView) convertView.findViewById(R.id.conventionBgImage);
			holder.conventionBgImageBlack = (ImageView) convertView.findViewById(R.id.conventionBgImageBlack);
			holder.conventionName = (MeaRegularTextView) convertView.findViewById(R.id.conventionName);
			holder.conventionContentWrapper = (LinearLayout) convertView.findViewById(R.id.conventionContentWrapper);
			holder.conventionContent = (LinearLayout) convertView.findViewById(R.id.conventionContent);
			holder.calendarIcon = (ImageView) convertView.findViewById(R.id.calendarIcon);
			holder.conventionStartTime = (MeaRegularTextView) convertView.findViewById(R.id.conventionStartTime);
			holder.conventionEndTime = (MeaRegularTextView) convertView.findViewById(R.id.conventionEndTime);
			holder.locationIcon = (ImageView) convertView.findViewById(R.id.locationIcon);
			holder.conventionCity = (MeaRegularTextView) convertView.findViewById(R.id.conventionCity);
			holder.conventionCountry = (MeaRegularTextView) convertView.findViewById(R.id.conventionCountry);
			holder.listEntry = (LinearLayout) convertView.findViewById(R.id.conventionListEntry);
			holder.conventionWrapper = (LinearLayout) convertView.findViewById(R.id.conventionWrapper);
			holder.conventionPeriod = (MeaLightTextView) convertView.findViewById(R.id.conventionPeriod);
			holder.languageViewContainer = (LinearLayout) convertView.findViewById(R.id.languageContainer);
			holder.languageFlag = (ImageView) convertView.findViewById(R.id.languageFlag);
			holder.languageCount = (MeaRegularTextView) convertView.findViewById(R.id.languageCount);
			holder.languageArrow = (ImageView) convertView.findViewById(R.id.languageArrow);
			holder.languageCommunityViewContainer = (LinearLayout) convertView.findViewById(R.id.languageCommunityContainer);
			holder.languageCommunityFlag = (ImageView) convertView.findViewById(R.id.languageCommunityFlag);
			holder.languageCommunityCount = (MeaRegularTextView) convertView.findViewById(R.id.languageCommunityCount);
			holder.languageCommunityArrow = (ImageView) convertView.findViewById(R.id.languageCommunityArrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.listEntry.setBackgroundResource(R.drawable.shadow_item);


		// Saturation 0 turns the matrix into a greyscale filter. The else branch must clear it
		// because a recycled view may still carry the grey filter from a past-convention row.
		if(isGrey){
			//grey out
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			holder.conventionBgImage.setColorFilter(filter);
		} else {
			holder.conventionBgImage.clearColorFilter();
		}
		//setting the image
		if(currentConvention.getFeature_image().equals("null")){
			MeaGlide.with(convertView.getContext()).load("").apply(new RequestOptions().placeholder(R.drawable.event_placeholder)).into(holder.conventionBgImage);
		} else {
			MeaGlide.with(convertView.getContext()).load(Endpoints.INSTANCE.getC_BASE_URL() + currentConvention.getFeature_image()).apply(new RequestOptions().placeholder(R.drawable.event_placeholder)).into(holder.conventionBgImage);
		}


		//convention mode
		if(!mIsCommunity){

			holder.languageFlag.setImageResource(Utils.getFlagDrawableFromName(currentLanguage));
			// Shows how many languages exist besides the shown one, for example 3 languages gives
			// "+2".
			holder.languageCount.setText("+"+(languageCount-1));
			holder.languageCount.setTextColor(mColors.getCorporateBackgroundColor());
			holder.languageArrow.getBackground().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

			// Both branches set the listener, visibility and flag margin because the row view is
			// reused; a row with a single language must drop the click listener and badge left
			// over from a multi-language row.
			if(languageCount == 1){
				holder.languageViewContainer.setOnClickListener(null);
				holder.languageArrow.setVisibility(View.GONE);
				holder.languageCount.setVisibility(View.GONE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.languageFlag.getLayoutParams();
				params.leftMargin = (int) Utils.convertDpToPixel(4);
			} else {
				// Spoken description for accessibility: the label followed by the language name
				// from Locale, for example the key "de" gives "German" in an English default
				// locale.
				holder.languageViewContainer.setContentDescription(L.get(LKey.GENERAL_LBL_LANGUAGE_SELECTED)+new Locale(currentLanguage).getDisplayLanguage());
				holder.languageArrow.setVisibility(View.VISIBLE);
				holder.languageCount.setVisibility(View.VISIBLE);
				holder.languageViewContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the language dialog for this convention. The callback only swaps
						// the flag image on this holder; the count badge and content description
						// stay as they were until the row is bound again.
						LanguageDialogHelper.createDialog(new LanguageListener() {
							@Override
							public void onSelectedLanguage(String language) {
								holder.languageFlag.setImageResource(Utils.getFlagDrawableFromName(language));
							}
						}, conventionId, L.get(LKey.SETTINGS_LBL_LANGUAGES_DESC)).show();
					}
				});
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.languageFlag.getLayoutParams();
				params.leftMargin = (int) Utils.convertDpToPixel(6);
			}


			mStartDate = currentConvention.getStart();
			mEndDate = currentConvention.getEnd();


			// A one-day convention has equal start and end strings, so the start view is hidden
			// and only the end date is shown.
			if (!mStartDate.equals(mEndDate)) {
				holder.conventionStartTime.setText(Format.convert(mStartDate, null, false, false, true));
				holder.conventionStartTime.setContentDescription(L.get(LKey.GENERAL_LBL_START_DATE)+": "+Format.convert(mStartDate, null, false, false, true));
				holder.conventionStartTime.setTextColor(mColors.getLighterFontColor());
				holder.conventionStartTime.setVisibility(View.VISIBLE);
			} else {
				holder.conventionStartTime.setVisibility(View.GONE);
			}
			holder.conventionEndTime.setText(Format.convert(mEndDate, null, false, false, true));
			holder.conventionEndTime.setContentDescription(L.get(LKey.GENERAL_LBL_END_DATE)+": "+Format.convert(mEndDate, null, false, false, true));
			holder.conventionEndTime.setTextColor(mColors.getLighterFontColor());


			holder.conventionContentWrapper.setBackgroundResource(R.drawable.rounded_corner_bottom);
			// SRC_ATOP tints the rounded drawable to the theme's lighter background color while
			// keeping its rounded shape.
			holder.conventionContentWrapper.getBackground().setColorFilter(mColors.getLighterBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

			holder.conventionBgImageBlack.setBackgroundResource(R.drawable.rounded_corner_top);

			holder.conventionPeriod.setTextColor(mColors.getCorporateBackgroundColor());
			holder.conventionPeriod.setBackgroundColor(mColors.getLighterBackgroundColor());

			holder.calendarIcon.setColorFilter(mColors.getLighterFontColor());

			// Becomes true when city or country has text, so the location icon shows if at least
			// one of them is displayed.
			boolean hasLocationEntry = false;

			// The stored city can be the text "null" as well as empty; both count as missing.
			if (!currentConvention.getCity().equals("null") && !currentConvention.getCity().isEmpty()) {
				holder.conventionCity.setText(currentConvention.getCity());
				holder.conventionCity.setContentDescription(L.get(LKey.GENERAL_LBL_LOCATION)+": "+currentConvention.getCity());
				holder.conventionCity.setTextColor(mColors.getLighterFontColor());
				holder.conventionCity.setVisibility(View.VISIBLE);
				hasLocationEntry = true;
			} else {
				holder.conventionCity.setVisibility(View.GONE);
			}
			if (!currentConvention.getCountry().equals("null") && !currentConvention.getCountry().isEmpty()) {
				holder.conventionCountry.setText(currentConvention.getCountry());
				holder.conventionCountry.setTextColor(mColors.getLighterFontColor());
				holder.conventionCountry.setVisibility(View.VISIBLE);
				hasLocationEntry = true;
			} else {
				holder.conventionCountry.setVisibility(View.GONE);
			}

			if(hasLocationEntry){
				holder.locationIcon.setColorFilter(mColors.getLighterFontColor());
				holder.locationIcon.setVisibility(View.VISIBLE);
			} else {
				holder.locationIcon.setVisibility(View.GONE);
			}

			// Convention cards use the language picker that sits in the content area, so the
			// community variant of the picker is hidden.
			holder.languageCommunityViewContainer.setVisibility(View.GONE);

		} else { //community mode

			// Same binding as the convention branch, but on the community set of language views.
			holder.languageCommunityFlag.setImageResource(Utils.getFlagDrawableFromName(currentLanguage));
			holder.languageCommunityCount.setText("+"+(languageCount-1));
			holder.languageCommunityCount.setTextColor(mColors.getCorporateBackgroundColor());
			holder.languageCommunityArrow.getBackground().setColorFilter(mColors.getCorporateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

			// As in convention mode, every state is set again in both branches because views are
			// recycled.
			if(languageCount == 1){
				holder.languageCommunityViewContainer.setOnClickListener(null);
				holder.languageCommunityArrow.setVisibility(View.GONE);
				holder.languageCommunityCount.setVisibility(View.GONE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.languageCommunityFlag.getLayoutParams();
				params.leftMargin = (int) Utils.convertDpToPixel(4);
			} else {
				holder.languageCommunityArrow.setVisibility(View.VISIBLE);
				holder.languageCommunityCount.setVisibility(View.VISIBLE);
				holder.languageCommunityViewContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LanguageDialogHelper.createDialog(new LanguageListener() {
							@Override
							public void onSelectedLanguage(String language) {
								holder.languageCommunityFlag.setImageResource(Utils.getFlagDrawableFromName(language));
							}
						}, conventionId, L.get(LKey.SETTINGS_LBL_LANGUAGES_DESC)).show();
					}
				});
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.languageCommunityFlag.getLayoutParams();
				params.leftMargin = (int) Utils.convertDpToPixel(6);
			}


		//hiding convention-only fields in community mode
			holder.languageViewContainer.setVisibility(View.GONE);
			holder.conventionPeriod.setVisibility(View.GONE);
			holder.conventionWrapper.findViewById(R.id.conventionContentWrapper).setVisibility(View.GONE);
		}

		holder.conventionName.setText(currentConvention.getName());
		// The current convention is stored before any sync runs. On a failed sync the flag is set
		// to require a sync again, the loading screen is hidden and the current convention is
		// cleared, so a failed sync does not leave this convention selected.
		holder.listEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGlobalPreferences.setCurrentConvention(String.valueOf(currentConvention.getId()));

				if (mGlobalPreferences.needProfileDbSync()) {
					InternalUserSync.syncProfileWithDb(new InternalUserSync.InternalUserSyncCb() {
						@Override
						public void success() {
							mGlobalPreferences.setNeedProfileDBSync(false);
							enteringConvention(currentConvention.getId());
						}

						@Override
						public void failed() {
							mGlobalPreferences.setNeedProfileDBSync(true);
							Log.e(TAG, "!-----------");
							ViewController.hideLoadingScreen();
							mGlobalPreferences.setCurrentConvention("");
						}
					});
				} else {
					// Without a pending sync, entering starts at once.
					enteringConvention(currentConvention.getId());
				}
			}
		});


		return convertView;
	}

	/**
	 * Menu notifiers are cleared on every entry. setUserDataSync runs after any menu reset and
	 * before EnterConventionHelper takes over with the selected ID.
	 */
	private void enteringConvention(long conventionId) {
		MainMenuFragment.clearMenuNotifiers();

		// This only runs when the main menu already exists. That menu still belongs to the
		// previously entered convention, so a logged-in user's profile sync is requested and the
		// menu is reset before entering this one.
		if (MainMenuFragment.isMainMenuFragmentInitialized()) {
			GlobalPreferences.getInstance().setNeedProfileDBSync(UserManager.INSTANCE.isLoggedIn());
			MainMenuFragment.getInstance().resetMenu();
			MainMenuFragment.reset();
		}

		GlobalPreferences.getInstance().setUserDataSync();
		EnterConventionHelper.INSTANCE.enterConvention(conventionId);
	}

	/**
	 * Caches the child views of one card so getView looks them up only once per inflated view; an
	 * instance is stored as the view's tag. It holds the views of both modes, and getView hides
	 * whichever set the adapter's mode does not use.
	 */
	static class ViewHolder {
		ImageView conventionBgImage;
		ImageView conventionBgImageBlack;
		MeaRegularTextView conventionName;
		LinearLayout conventionContentWrapper;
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
