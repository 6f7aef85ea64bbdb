/*
 * Loads a person by id each time the screen starts and fills the header views, the photo and one
 * label/value pair for each convention meta field the person filled in. When member favourites are
 * enabled, the toggle flips the person's favourite flag, marks the row for sync, writes it back to
 * the database, redraws the toggle and starts a user-data sync. If no person matches the id, only
 * the back button and title-bar reset take effect.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.refac.user.UserDataController;
import net.caldetra.mea.database.customQueries.MetaQueries;
import net.caldetra.mea.model.greenDao.MetaFields;
import net.caldetra.mea.model.greenDao.MetaFieldsDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonMetaFields;
import net.caldetra.mea.util.MeaGlide;
import net.caldetra.mea.util.TypeFaces;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.RoundedImageViewGlide;

/**
 * A person's details: photo, name, company, position, info and the convention's meta fields the
 * person filled in. With member favourites enabled, a toggle marks the person as a favourite (or
 * not) and for the next favourites sync.
 */
public class PersonsDetailsFragment extends MeaFragment {

    /**
     * Set only by the one-argument constructor.
     */
    private String mPersonId;
    private String mName = "";
    /**
     * Kept from onCreateView so onStart and the helper methods can find views in it.
     */
    private View mLayout;

    public PersonsDetailsFragment() {
    }

    public PersonsDetailsFragment(String personId) {
        mPersonId = personId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.persons_details_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enabled before the lookup, so the back button is there even when the person is missing.
        enableBackButton();

        Person person = DatabaseController.getDaoSession().getPersonDao().load(mPersonId);
        // An unknown id leaves the inflated layout unfilled.
        if (person == null) {
            return;
        }

        // The title is prefixed only when it has content: title T, first name F and last name L
        // give "T F L", and without a title the result is "F L".
        StringBuilder name = new StringBuilder();
        if (Utils.hasContent(person.getTitle())) {
            name.append(person.getTitle()).append(" ");
        }
        name.append(person.getFirstname()).append(" ").append(person.getLastname());
        setTitle(name.toString());

        TextView nameView = mLayout.findViewById(R.id.personName);
        nameView.setText(name.toString());
        nameView.setTypeface(TypeFaces.mBold);
        nameView.setTextColor(mColors.getFontColor());
        showText(R.id.personCompany, person.getCompany());
        showText(R.id.personPosition, person.getPosition());
        showText(R.id.personInfo, person.getShortInfo());

        RoundedImageViewGlide image = mLayout.findViewById(R.id.personImage);
        // The photo loads asynchronously. The placeholder drawable is shown until it arrives, and
        // dontAnimate skips the fade-in.
        MeaGlide.with(mActivity).load(person.getFotoPath())
                .apply(new RequestOptions().placeholder(R.drawable.profile_placeholder).dontAnimate())
                .into(image);

        // Meta values are looked up by the loaded person's own id.
        showMetaFields(person.getID());

        MeaButton favorite = mLayout.findViewById(R.id.favoriteButton);
        if (mGlobalPreferences.isMemberFavEnabled()) {
            showFavorite(favorite, person);
            // A null favourite counts as false, so the first tap sets it to true. needSync is set
            // before the update so the stored row carries both changes when the sync starts.
            favorite.setOnClickListener(v -> {
                person.setFavorite(!isFavorite(person));
                person.setNeedSync(true);
                DatabaseController.getDaoSession().getPersonDao().update(person);
                showFavorite(favorite, person);
                UserDataController.INSTANCE.syncUserData();
            });
        } else {
            favorite.setVisibility(View.GONE);
        }
    }

    /**
     * The stored Boolean may be null; null reads as not a favourite.
     */
    private static boolean isFavorite(Person person) {
        return person.getFavorite() != null && person.getFavorite();
    }

    /** A favourite's toggle is filled with the corporate colour, else it is plain. */
    private void showFavorite(MeaButton favorite, Person person) {
        favorite.setText("\ueb3c " + L.get(LKey.PERSONS_LBL_FAVORITES));
        favorite.setSelected(isFavorite(person));
        favorite.setBackgroundColor(isFavorite(person) ? mColors.getCorporateBackgroundColor() : mColors.getLighterBackgroundColor());
        favorite.setTextColor(isFavorite(person) ? mColors.getCorporateContrastColor() : mColors.getFontColor());
    }

    /**
     * A null or empty value hides the view, so no blank line is left behind.
     */
    private void showText(int id, String text) {
        TextView view = mLayout.findViewById(id);
        view.setTextColor(mColors.getFontColor());
        view.setText(text);
        view.setVisibility(Utils.hasContent(text) ? View.VISIBLE : View.GONE);
    }

    /** Each meta field of the convention that the person filled in: its name, then the value. */
    private void showMetaFields(String personId) {
        LinearLayout container = mLayout.findViewById(R.id.metaContainer);
        container.removeAllViews();
        // Fields are listed in ascending Position order, and each field needs its own query for
        // the person's value.
        for (MetaFields field : DatabaseController.getDaoSession().getMetaFieldsDao().queryBuilder()
                .where(MetaFieldsDao.Properties.Convention_id.eq(mGlobalPreferences.getCurrentConventionString()))
                .orderAsc(MetaFieldsDao.Properties.Position).list()) {
            PersonMetaFields value = MetaQueries.getInstance().getPersonMetaField(personId, field.getId());
            // Fields without a value or with an empty value get no rows.
            if (value == null || !Utils.hasContent(value.getDataValue())) {
                continue;
            }
            TextView label = new TextView(mActivity);
            label.setText(field.getName());
            label.setTextColor(mColors.getLighterFontColor());
            // Only the label rows get top padding, given in pixels, which separates one pair from
            // the next.
            label.setPadding(0, 16, 0, 0);
            container.addView(label);
            TextView text = new TextView(mActivity);
            text.setText(value.getDataValue());
            text.setTextColor(mColors.getFontColor());
            container.addView(text);
        }
    }

    @Override
    public String getName() {
        // Returns whatever setName stored, or "" by default.
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
