/*
 * Two checkbox lists are built from one query over the current convention's tags, sorted by name.
 * The first is ticked from the profile's has-tags and the second from its search-tags. Each box
 * keeps its tag id as a string in its view tag. save collects the ticked ids of each list into the
 * DynamicProfileData's profile and calls its save, moving on to the dashboard on response 200.
 * back instead reopens the profile setup with privacy flags derived from that profile.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.dataStructures.DynamicProfileData;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.model.greenDao.TagDao;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The last step of a convention's setup with matchmaking: the convention's tags the user offers
 * and those they look for. The profile from the profile setup is then saved and the dashboard
 * shown.
 */
public class SetupConventionTags extends MeaFragment {

    /**
     * Static, so every SetupConventionTags instance shares one name.
     */
    private static String mName;
    /**
     * Comes from the constructor; this screen writes the chosen tags into its profile and lets it
     * do the saving.
     */
    private final DynamicProfileData mData;
    /**
     * Kept in view order so save can read their checked state later; addTags appends to them.
     */
    private final List<CheckBox> mHasTags = new ArrayList<>();
    private final List<CheckBox> mSearchTags = new ArrayList<>();
    private MeaRegularTextView mErrorText;

    public SetupConventionTags(DynamicProfileData data) {
        mData = data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.setup_convention_tags, container, false);
        layout.setBackgroundColor(mColors.getLighterBackgroundColor());
        ((MeaRegularTextView) layout.findViewById(R.id.tagsHasTitle)).setText(L.get(LKey.SETUP_LBL_TAGS_HAS));
        ((MeaRegularTextView) layout.findViewById(R.id.tagsSearchTitle)).setText(L.get(LKey.SETUP_LBL_TAGS_SEARCH));
        mErrorText = layout.findViewById(R.id.errorText);

        Profile profile = mData.getUserProfile();
        List<String> has = profile.getHasTags(true);
        // A missing search list becomes empty, so no search box starts ticked.
        List<String> search = profile.getSearchTags() == null ? new ArrayList<>() : profile.getSearchTags();
        List<Tag> tags = mDaoSession.getTagDao().queryBuilder()
                .where(TagDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionLong()))
                .orderAsc(TagDao.Properties.Name).list();
        // Both lists show every tag of the convention; only the pre-ticked ids differ.
        addTags(layout.findViewById(R.id.tagsHas), tags, has, mHasTags);
        addTags(layout.findViewById(R.id.tagsSearch), tags, search, mSearchTags);

        MeaButton saveButton = layout.findViewById(R.id.nextButton);
        saveButton.setText(L.get(LKey.GENERAL_BTN_SAVE));
        saveButton.setOnClickListener(v -> save());
        return layout;
    }

    private void addTags(LinearLayout container, List<Tag> tags, List<String> checked, List<CheckBox> boxes) {
        for (Tag tag : tags) {
            CheckBox box = new CheckBox(mActivity);
            box.setText(tag.getName());
            // The id is stored as a string because the profile's tag lists hold strings; tag 12
            // starts ticked when the list contains "12".
            box.setTag(String.valueOf(tag.getId()));
            box.setChecked(checked.contains(String.valueOf(tag.getId())));
            container.addView(box);
            boxes.add(box);
        }
    }

    /**
     * Keeps box order, i.e. by tag name: boxes for "3", "8" and "5" with 3 and 5 ticked give ["3",
     * "5"]. Nothing ticked gives an empty list, not null.
     */
    private static List<String> checkedIds(List<CheckBox> boxes) {
        List<String> ids = new ArrayList<>();
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                ids.add((String) box.getTag());
            }
        }
        return ids;
    }

    private void save() {
        mData.getUserProfile().setHasTags(checkedIds(mHasTags));
        mData.getUserProfile().setSearchTags(checkedIds(mSearchTags));
        // Hides the error of an earlier failed attempt before the new save.
        mErrorText.setVisibility(View.GONE);
        mData.save((responseCode, error) -> {
            // Only 200 counts as success; any other code, such as 201 or 500, takes the error
            // path.
            if (responseCode == 200) {
                mViewController.changeFragment(new DashboardFragment(), false, false);
            } else if (isValidViewState) {
                ViewController.hideLoadingScreen();
                mErrorText.setText(L.get(LKey.USER_ALERT_MSG_SETUP_NOT_AVAILABLE));
                mErrorText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mPiwikTracker.trackScreenView("tags", null, mActivity.getApplicationContext());
        setTitle(L.get(LKey.SETUP_NAV_ITEM_TITLE_TAGS));
        disableMenuButton();
        // The last of three setup steps, shown only when matchmaking is on.
        addProgressToBigTitlebar(2, 3);
        enableLeftMultiPurposeButton(R.drawable.back_icon, v -> back());
    }

    /** Back to the profile setup, with the privacy flags the profile holds. */
    private void back() {
        Profile profile = mData.getUserProfile();
        Bundle bundle = new Bundle();
        bundle.putInt("profileType", SetupProfileFragment.eSetupType.conventionSetup.ordinal());
        // The flags come from mData's profile, not from the privacy screen's bundle, so the
        // profile setup shows whatever that profile holds at this point.
        bundle.putBoolean("emaiLFlag", "yes".equals(profile.getEmailFlag()));
        bundle.putBoolean("chatFlag", "yes".equals(profile.getChat()));
        bundle.putBoolean("visibleFlag", "yes".equals(profile.getVisible()));
        SetupProfileFragment setupProfileFragment = new SetupProfileFragment();
        setupProfileFragment.setArguments(bundle);
        mViewController.changeFragment(setupProfileFragment, false, true, true);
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
