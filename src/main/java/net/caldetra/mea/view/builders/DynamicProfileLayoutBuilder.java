/*
 * Gathers what the profile screen needs and makes its input views. Callers set the flags, the
 * person and the convention, then call generateDynamicProfileData(). That call merges built-in
 * person fields with the convention's stored meta fields, loads that person's saved values keyed
 * by meta field id, and wraps them with the profile and the person. viewFactory() then turns each
 * field into an input view and binds the view back into that data object, so the data object is
 * what later reads the entered values.
 */
package net.caldetra.mea.view.builders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.dataStructures.DynamicProfileData;
import net.caldetra.mea.model.greenDao.MetaFields;
import net.caldetra.mea.model.greenDao.MetaFieldsDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonMetaFields;
import net.caldetra.mea.model.greenDao.PersonMetaFieldsDao;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.editText.MeaProfileEditTextView;
import net.caldetra.mea.view.customViews.editText.MeaSocialEditTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the profile screen's fields: the person's own fields (mail, username, title and names,
 * with negative ids) when private and system fields are shown, then the meta fields of the
 * convention in their order; and one view per field.
 */
public class DynamicProfileLayoutBuilder {

    private final Activity mActivity;
    private boolean mIsPrivateAndSystem = false;
    private boolean mIsSetup = false;
    /**
     * Only the value "setup" changes anything in viewFactory(); any other tag leaves empty fields
     * without a hint.
     */
    private String mLayoutTag = "profile";
    /**
     * Null means no person: no saved values are loaded, and a fresh profile and person are used.
     */
    private String mPersonId;
    /**
     * Kept non-null so the digit checks in generateDynamicProfileData() need no null check; the
     * empty default matches no convention, so no meta fields are queried.
     */
    private String mConventionId = "";

    public DynamicProfileLayoutBuilder(Activity activity) {
        mActivity = activity;
    }

    /** With true, the login, username, title and name fields come first. */
    public void setIsPrivateAndSystem(boolean isPrivateAndSystem) {
        mIsPrivateAndSystem = isPrivateAndSystem;
    }

    /** "setup": empty fields show their label as a hint; "profile": they stay blank. */
    public void setLayoutTag(String layoutTag) {
        mLayoutTag = layoutTag;
    }

    /** The account is being created: its profile is new and saved without a convention. */
    public void setIsSetup(boolean isSetup) {
        mIsSetup = isSetup;
    }

    public void setPerson(String personId) {
        mPersonId = personId;
    }

    public void setConventionId(String conventionId) {
        mConventionId = conventionId == null ? "" : conventionId;
    }

    public DynamicProfileData generateDynamicProfileData() {
        List<MetaFields> fields = new ArrayList<>();
        if (mIsPrivateAndSystem) {
            fields.add(new MetaFields(DynamicProfileData.LOGIN_ID, L.get(LKey.LOGIN_LBL_EMAIL), "login", "", false, 0, null));
            fields.add(new MetaFields(DynamicProfileData.USERNAME_ID, L.get(LKey.USER_LBL_USERNAME), "login_username", "", false, 0, null));
            fields.add(new MetaFields(DynamicProfileData.TITLE_ID, L.get(LKey.USER_LBL_TITLE), "title", "", false, 0, null));
            fields.add(new MetaFields(DynamicProfileData.FIRSTNAME_ID, L.get(LKey.USER_LBL_FIRSTNAME), "firstname", "", true, 0, null));
            fields.add(new MetaFields(DynamicProfileData.LASTNAME_ID, L.get(LKey.USER_LBL_LASTNAME), "lastname", "", true, 0, null));
        }

        // The convention context holds only outside setup and only for an all-digit id. The meta
        // fields below are loaded for any all-digit id, so during setup a convention's fields
        // still appear without the flag: setup with id "42" loads the fields of convention 42 but
        // passes false.
        boolean conventionContext = !mIsSetup && mConventionId.matches("\\d+");
        if (mConventionId.matches("\\d+")) {
            // Sorted by position so the views follow the convention's order after the built-in
            // fields. A digit string too long for a long makes Long.valueOf throw
            // NumberFormatException.
            fields.addAll(DatabaseController.getDaoSession().getMetaFieldsDao().queryBuilder()
                    .where(MetaFieldsDao.Properties.Convention_id.eq(Long.valueOf(mConventionId)))
                    .orderAsc(MetaFieldsDao.Properties.Position).list());
        }

        Map<Long, PersonMetaFields> values = new HashMap<>();
        Profile profile = null;
        Person person = null;
        if (mPersonId != null) {
            for (PersonMetaFields value : DatabaseController.getDaoSession().getPersonMetaFieldsDao().queryBuilder()
                    .where(PersonMetaFieldsDao.Properties.Person_id.eq(mPersonId)).list()) {
                // The map holds one value per meta field id; if a person has two rows for the same
                // field, the later one in the query result wins.
                values.put(value.getMetaField_id(), value);
            }
            // The stored profile is used only when a person id is set; otherwise the empty Profile
            // below is used.
            profile = UserPreferences.INSTANCE.getProfile();
            person = DatabaseController.getDaoSession().getPersonDao().load(mPersonId);
        }
        if (profile == null) {
            profile = new Profile();
        }
        // A person missing from the database, or no person id at all, gives an empty Person that
        // carries the profile's photo.
        if (person == null) {
            person = new Person();
            person.setFotoPath(profile.getPhoto());
        }
        return new DynamicProfileData(fields, values, profile, person, conventionContext);
    }

    /** The field's view, filled with its value and bound to the data for saving. */
    public View viewFactory(MetaFields field, DynamicProfileData data, ViewGroup parent) {
        String value = data.getValue(field);
        // A null type becomes "", so the switch never sees null and falls through to plain text.
        String type = field.getType() == null ? "" : field.getType();
        View view;
        // Social types get a view that holds a profile URL instead of a text field; the setup hint
        // does not apply to them.
        if (type.equals("xing") || type.equals("linkedin")) {
            MeaSocialEditTextView social = new MeaSocialEditTextView(mActivity);
            social.setLabel(field.getName());
            social.setProfileUrl(value == null ? "" : value);
            view = social;
        } else {
            MeaProfileEditTextView edit = new MeaProfileEditTextView(mActivity);
            edit.setLabel(field.getName());
            switch (type) {
                // The built-in "login" field shares the mail keyboard with meta fields of type
                // "email".
                case "login":
                case "email":
                    edit.setInputType(MeaProfileEditTextView.INPUT_MAIL);
                    break;
                case "phone":
                    edit.setInputType(MeaProfileEditTextView.INPUT_PHONE);
                    break;
                case "url":
                    edit.setInputType(MeaProfileEditTextView.INPUT_URL);
                    break;
                case "textarea":
                    edit.setInputType(MeaProfileEditTextView.INPUT_TEXT_BLOCK);
                    break;
                default:
                    edit.setInputType(MeaProfileEditTextView.INPUT_TEXT);
            }
            // In setup, the label appears inside empty inputs as well as above them.
            if (mLayoutTag.equals("setup")) {
                edit.getInputView().setHint(field.getName());
            }
            // Values without content, as judged by Utils.hasContent, are shown as empty text.
            edit.setInputText(Utils.hasContent(value) ? value : "");
            view = edit;
        }
        // The view is bound after its value is filled, so the data object can read it back when
        // saving.
        data.bindInputView(field, view);
        return view;
    }
}
