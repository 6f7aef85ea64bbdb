package net.caldetra.mea.model.dataStructures;

import android.util.Base64;
import android.view.View;

import net.caldetra.mea.controll.refac.user.ProfileController;
import net.caldetra.mea.model.greenDao.MetaFields;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonMetaFields;
import net.caldetra.mea.model.refac.PError;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.model.refac.profile.ProfileMeta;
import net.caldetra.mea.view.customViews.editText.MeaProfileEditTextView;
import net.caldetra.mea.view.customViews.editText.MeaSocialEditTextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The profile being set up or edited: its fields (MetaFields; the person's own fields carry
 * negative ids), the person's values of the meta fields, the profile that is sent and the views
 * the fields are typed in. save() sends it through ProfileController.
 */
public class DynamicProfileData {

    /** The id updateUserProfile takes for the profile picture. */
    public static final long PICTURE_ID = 0;

    public static final long LOGIN_ID = -1;
    public static final long USERNAME_ID = -2;
    public static final long TITLE_ID = -3;
    public static final long FIRSTNAME_ID = -4;
    public static final long LASTNAME_ID = -5;

    /** The answer to a save: the HTTP status (0 without a connection) and the server's error. */
    public interface SaveListener {
        void isSaved(int responseCode, PError error);
    }

    private final List<MetaFields> mMetaFields;
    private final Map<Long, PersonMetaFields> mPersonMetaFields;
    private final Profile mUserProfile;
    private final Person mPerson;
    private final boolean mConventionContext;
    private final Map<Long, View> mInputViews = new LinkedHashMap<>();

    public DynamicProfileData(List<MetaFields> metaFields, Map<Long, PersonMetaFields> personMetaFields, Profile userProfile,
                              Person person, boolean conventionContext) {
        mMetaFields = metaFields;
        mPersonMetaFields = personMetaFields == null ? new HashMap<>() : personMetaFields;
        mUserProfile = userProfile;
        mPerson = person;
        mConventionContext = conventionContext;
    }

    public List<MetaFields> getMetaFields() {
        return mMetaFields;
    }

    /** The person's values, by meta field id. */
    public Map<Long, PersonMetaFields> getPersonMetaFields() {
        return mPersonMetaFields;
    }

    public Profile getUserProfile() {
        return mUserProfile;
    }

    public Person getPerson() {
        return mPerson;
    }

    /** The view the field is typed in; a later view for the same field replaces the earlier one. */
    public void bindInputView(MetaFields field, View view) {
        mInputViews.put(field.getId(), view);
    }

    /** The field's current value: the person's own fields from the profile, others from the meta values. */
    public String getValue(MetaFields field) {
        long id = field.getId();
        if (id == LOGIN_ID) {
            return mUserProfile.getPersonEmail();
        } else if (id == USERNAME_ID) {
            return mUserProfile.getUsername();
        } else if (id == TITLE_ID) {
            return mUserProfile.getPersonTitle();
        } else if (id == FIRSTNAME_ID) {
            return mUserProfile.getFirstName();
        } else if (id == LASTNAME_ID) {
            return mUserProfile.getLastName();
        }
        PersonMetaFields value = mPersonMetaFields.get(id);
        return value == null ? null : value.getDataValue();
    }

    /**
     * Sets a value to be saved. Id 0 is the picture: a file path, or "" to delete it; it is taken
     * only when changed is set. The login and username are set on the profile by the screen.
     */
    public void updateUserProfile(long id, String value, boolean changed) {
        if (id == PICTURE_ID) {
            if (changed) {
                mUserProfile.setPhoto(value.isEmpty() ? "" : encodePicture(value));
            }
        } else if (id == TITLE_ID) {
            mUserProfile.setPersonTitle(value);
        } else if (id == FIRSTNAME_ID) {
            mUserProfile.setFirstName(value);
        } else if (id == LASTNAME_ID) {
            mUserProfile.setLastName(value);
        } else if (id > 0) {
            PersonMetaFields metaValue = mPersonMetaFields.get(id);
            if (metaValue == null) {
                metaValue = new PersonMetaFields();
                metaValue.setMetaField_id(id);
                metaValue.setPerson_id(mUserProfile.getPersonId());
                mPersonMetaFields.put(id, metaValue);
            }
            metaValue.setDataValue(value);
        }
    }

    /** The picture as the CMS takes it: a PNG data URL. */
    private static String encodePicture(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Takes the typed values and sends the profile; the listener gets the answer's status. */
    public void save(final SaveListener listener) {
        for (Map.Entry<Long, View> input : mInputViews.entrySet()) {
            View view = input.getValue();
            // a text block's field shows the text; its value is set through updateUserProfile
            if (view instanceof MeaProfileEditTextView
                    && ((MeaProfileEditTextView) view).getInputType() != MeaProfileEditTextView.INPUT_TEXT_BLOCK) {
                updateUserProfile(input.getKey(), ((MeaProfileEditTextView) view).getInputText().trim(), true);
            } else if (view instanceof MeaSocialEditTextView) {
                updateUserProfile(input.getKey(), ((MeaSocialEditTextView) view).getProfileUrl(), true);
            }
        }

        mUserProfile.getMeta().clear();
        for (Map.Entry<Long, PersonMetaFields> value : mPersonMetaFields.entrySet()) {
            ProfileMeta meta = new ProfileMeta();
            meta.setMetaField_id(value.getKey());
            meta.setDataValue(value.getValue().getDataValue());
            meta.setPerson_id(mUserProfile.getPersonId());
            mUserProfile.getMeta().add(meta);
        }

        ProfileController.INSTANCE.saveProfile(mConventionContext, mUserProfile, () -> {
            listener.isSaved(200, null);
            return null;
        }, (code, error, connectionError) -> {
            listener.isSaved(code, error);
            return null;
        });
    }
}
