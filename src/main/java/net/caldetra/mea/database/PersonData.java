/*
 * Imports a convention's person list from a JSON payload into the local greenDAO tables for
 * persons, convention profiles, person tags, person groups and profile meta fields. insertPersons
 * parses the payload and stores the convention id in mConventionId for the tag helper. It then
 * walks the entries: deleted entries are removed at once, and the others are compared with stored
 * rows and queued as inserts, updates or profile replacements. insertTags and insertGroups return
 * the tag and group rows to queue, and they delete outdated stored rows directly. The queued lists
 * are written in batches after the loop, then the list sync timestamp is stored and, if the
 * logged-in user's own entry was seen, the profile is synced with the database. Progress goes to
 * the sync screen after every entry, and any exception resets the convention's persons version.
 */
package net.caldetra.mea.database;

import com.joshdholtz.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.refac.user.ProfileController;
import net.caldetra.mea.database.customQueries.PersonQueries;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.model.greenDao.PersonHasGroups;
import net.caldetra.mea.model.greenDao.PersonHasGroupsDao;
import net.caldetra.mea.model.greenDao.PersonHasTags;
import net.caldetra.mea.model.greenDao.PersonHasTagsDao;
import net.caldetra.mea.model.greenDao.PersonMetaFieldsDao;
import net.caldetra.mea.model.refac.profile.ProfileMeta;
import net.caldetra.mea.network.core.eLoadingType;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Mapper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.profile.InternalUserSync;
import net.caldetra.mea.view.fragments.ConventionSyncFragment;
import net.caldetra.mea.view.fragments.MeaFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the inherited mDaoSession for table access and mGlobalPreferences for settings.
 */
public class PersonData extends DatabaseController {
    private static final String TAG = PersonData.class.getSimpleName();
    /**
     * Convention of the import in progress, set at the start of insertPersons; insertTags filters
     * its queries by it and writes it into each new row, so it must be set before insertTags runs.
     */
    private Long mConventionId;

    /**
     * Returns the tag rows of one type ("ownTag" or "searchTag" from the caller) to insert for a
     * person in the current convention, deleting stored rows of that type when the incoming set
     * differs. For a new person the stored rows are checked only after the loop, not inside it.
     * Elements that cannot be read as numbers are skipped.
     */
    private List<PersonHasTags> insertTags(String person_id, JSONArray tags, String tag_type, Boolean isNewPerson) {
        // Set once the stored rows of this type have been deleted, so later ids skip the
        // membership check and the delete runs at most once inside the loop.
        Boolean tagsAreDeleted = false;

        List<PersonHasTags> personTagsListToInsert = new ArrayList<>();

        PersonHasTagsDao personHasTagsDao = mDaoSession.getPersonHasTagsDao();
        // Snapshot of the stored rows, read before any delete; all later checks compare against
        // this list, not the table.
        List<PersonHasTags> personHasTagsFromDb = personHasTagsDao.queryBuilder()
                .where(PersonHasTagsDao.Properties.Person_id.eq(person_id)
                        , PersonHasTagsDao.Properties.Convention_id.eq(mConventionId)
                        , PersonHasTagsDao.Properties.Tag_type.eq(tag_type)
                ).list();
        for (int i = 0; i < tags.length(); i++) {
            try {
                PersonHasTags entry = new PersonHasTags(person_id, tags.getLong(i), tag_type, mConventionId);

                // An incoming id that is not among the stored rows means the set changed: all
                // stored rows of this type for the person and convention are deleted, and every
                // incoming id is returned for insertion, including those already stored. Example:
                // stored {1, 2} and incoming {2, 5}: id 2 matches, id 5 triggers the delete, and
                // {2, 5} is returned.
                if (!isNewPerson && !tagsAreDeleted && personHasTagsFromDb.size() != 0) {
                    Boolean skip = false;
                    for (PersonHasTags ownTag : personHasTagsFromDb) {
                        if (ownTag.getTag_id().equals(entry.getTag_id())) {
                            skip = true;
                        }
                    }
                    if (!skip) {
                        personHasTagsDao.queryBuilder().where(
                                PersonHasTagsDao.Properties.Person_id.eq(person_id)
                                , PersonHasTagsDao.Properties.Convention_id.eq(mConventionId)
                                , PersonHasTagsDao.Properties.Tag_type.eq(tag_type))
                                .buildDelete()
                                .executeDeleteWithoutDetachingEntities();
                        tagsAreDeleted = true;
                    }
                }
                // Every parsed id is kept whether or not it was already stored; the block after
                // the loop trims this list when nothing was deleted.
                personTagsListToInsert.add(entry);

            } catch (JSONException e) {

            }
        }

        // Stored rows exist and none were deleted, so every incoming id is already stored. With
        // as many ids as stored rows nothing is returned; with fewer (a tag was removed) the
        // stored rows are deleted and the incoming ones returned. Example: stored {1, 2} with
        // incoming {1, 2} gives an empty list, incoming {1} deletes and returns {1}, and incoming
        // {1, 3} deletes at id 3 and returns {1, 3}.
        if (!tagsAreDeleted && personHasTagsFromDb.size() != 0) {
            if (personTagsListToInsert.size() < personHasTagsFromDb.size()) {
                personHasTagsDao.queryBuilder().where(
                        PersonHasTagsDao.Properties.Person_id.eq(person_id)
                        , PersonHasTagsDao.Properties.Convention_id.eq(mConventionId)
                        , PersonHasTagsDao.Properties.Tag_type.eq(tag_type))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities();
            } else {
                personTagsListToInsert.clear();
            }
        }

        // Any deletes have already run at this point, while the returned rows are only written by
        // the batch insert at the end of insertPersons.
        return personTagsListToInsert;
    }

    /**
     * Builds the group rows for a person from the incoming ids. For a known person all stored
     * group rows are deleted first, and because the query filters only by person id this covers
     * every convention. Returns null instead of an empty list, so callers must check for null.
     */
    private List<PersonHasGroups> insertGroups(String person_id, JSONArray groups, Boolean isNewPerson) {
        List<PersonHasGroups> personHasGroupsList = new ArrayList<>();
        if (!isNewPerson) {
            PersonHasGroupsDao personHasGroupsDao = mDaoSession.getPersonHasGroupsDao();
            List<PersonHasGroups> storedGroups = personHasGroupsDao.queryBuilder()
                    .where(
                            PersonHasGroupsDao.Properties.Person_id.eq(person_id)
                    )
                    .list();
            if (storedGroups != null && !storedGroups.isEmpty()) {
                personHasGroupsDao.queryBuilder()
                        .where(
                                PersonHasGroupsDao.Properties.Person_id.eq(person_id)
                        )
                        .buildDelete().executeDeleteWithoutDetachingEntities();
            }
        }
        // Each element goes through toString and Long.valueOf, so numbers and numeric strings both
        // work; a non-numeric string throws NumberFormatException, which is not caught here and
        // ends the whole import in insertPersons.
        for (int i = 0; i < groups.length(); i++) {
            try {
                PersonHasGroups addable = new PersonHasGroups();
                addable.setGroup_id(Long.valueOf(groups.get(i).toString()));
                addable.setPerson_id(person_id);
                personHasGroupsList.add(addable);
            } catch (JSONException e) {

            }
        }

        if (personHasGroupsList.size() > 0) {
            return personHasGroupsList;
        }
        // An empty array gives null, but for a known person the stored rows have already been
        // deleted.
        return null;
    }

    /**
     * Counts how many of a person's tag ids appear in the logged-in user's search tags, comparing
     * each tag with each search tag, so a search tag id listed twice counts twice. Example: tags
     * [5, 7, 9] and search tags ["7", "9", "11"] give 2. Returns 0 when logged out, when
     * matchmaking is off or when the profile has no search tags.
     */
    public int getMatchmakingCount(JSONArray hasTags) {
        int matchMakingCount = 0;
        //Used for local matchmaking calculation
        if (UserManager.INSTANCE.isLoggedIn() && mGlobalPreferences.getMatchmakingEnabled()) {
            if (UserPreferences.INSTANCE.getProfile().getSearchTags() != null) {
                List<String> searchTags = UserPreferences.INSTANCE.getProfile().getSearchTags();
                for (int i = 0; i < hasTags.length(); i++) {
                    String tagId = "";
                    try {
                        // For a non-numeric element tagId stays empty, and the isEmpty check below
                        // keeps it from matching.
                        tagId = String.valueOf(hasTags.getLong(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    for (String id : searchTags) {
                        if (!tagId.isEmpty() && !id.isEmpty() && id.equals(tagId)) {
                            matchMakingCount += 1;
                        }
                    }
                }
            }
        }

        return matchMakingCount;
    }

    /**
     * Imports the person data of one convention. showContactDetails decides whether the e-mail
     * address and the chat and e-mail flags are taken from the payload or left as "" and "no". The
     * payload must contain "data" and "timestamp"; "meta" is optional.
     */
    public void insertPersons(String data, boolean showContactDetails, Long conventionId) {
        Sentry.addBreadcrumb("Imports", "import persons " + conventionId);

        long time = System.currentTimeMillis();
        // Set before any helper runs, because insertTags reads it for its queries and rows.
        mConventionId = conventionId;
        PersonDao personDao = mDaoSession.getPersonDao();
        ConventionProfileDao conventionProfileDao = mDaoSession.getConventionProfileDao();
        PersonHasTagsDao personHasTagsDao = mDaoSession.getPersonHasTagsDao();
        PersonHasGroupsDao personHasGroupsDao = mDaoSession.getPersonHasGroupsDao();
        PersonMetaFieldsDao personMetaFieldsDao = mDaoSession.getPersonMetaFieldsDao();
        // Rows gathered in these lists are written only after the loop; deletes of persons, tags
        // and groups happen immediately instead.
        List<Person> persons = new ArrayList<>();
        List<Person> personsToUpdate = new ArrayList<>();
        List<ConventionProfile> conventionProfileListToInsert = new ArrayList<>();
        List<ConventionProfile> conventionProfileListToDelete = new ArrayList<>();
        List<PersonHasTags> personTagsListToInsert = new ArrayList<>();
        List<PersonHasGroups> personGroupsListToInsert = new ArrayList<>();
        List<Boolean> markersToUpdate = new ArrayList<>();

        int inserted = 0, updated = 0, deleted = 0;

        // Any exception, such as malformed JSON or a missing required key, ends the import; it is
        // logged and the persons version of the convention is reset, so the next sync fetches the
        // list again. Deletes that already ran and meta fields already stored remain. The batched
        // writes after the loop happen only if the loop finished.
        try {
            JSONArray dataArray;
            JSONObject wholeObject = new JSONObject(data);
            dataArray = wholeObject.getJSONArray("data");
            JSONArray metaFields = null;
            if (wholeObject.has("meta")) {
                metaFields = wholeObject.getJSONArray("meta");
            }
            if (metaFields != null) {
                // Each meta object converts itself for storage through mapToDb, and the whole
                // array is then written with insert-or-replace before any person is handled.
                ProfileMeta[] metas = Mapper.INSTANCE.getGson().fromJson(metaFields.toString(), ProfileMeta[].class);
                for(ProfileMeta profileMeta : metas) {
                    profileMeta.mapToDb();
                }
                List<ProfileMeta> list = Arrays.asList(metas);
                personMetaFieldsDao.insertOrReplaceInTx(new ArrayList(list));
            }

            // Progress is spread evenly over the entries as a float percentage. Example: with 4
            // entries each step adds 25, giving 25, 50, 75 and 100. With no entries the increment
            // is infinite but never added, and the bar is set to 100 after the loop.
            float entriesInCount = dataArray.length();
            float widthIncrement = 100 / entriesInCount;
            float relativeWidth = 0;

            // Set when the logged-in user's own entry appears in the payload; after the batched
            // writes it starts a profile sync.
            boolean currentPerson = false;

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject personObject = dataArray.getJSONObject(i);

                // Read before the deleted check, so an entry without a "profile" object throws
                // even when it is marked as deleted.
                JSONObject profileObject = personObject.getJSONObject("profile");

                // check if the person should get deleted
                if (personObject.getString("person_deleted").equals("yes")) {
                    // only delete the person if the id is already in the local person database
                    if (personDao.load(personObject.getString("person_id")) != null) {
                        // Removes the person row and all of their group rows at once; convention
                        // profile and tag rows are not touched here.
                        personDao.queryBuilder().where(PersonDao.Properties.ID.eq((personObject.getString("person_id")))).buildDelete().executeDeleteWithoutDetachingEntities();
                        personHasGroupsDao.queryBuilder().where(PersonHasGroupsDao.Properties.Person_id.eq(personObject.getString("person_id"))).buildDelete().executeDeleteWithoutDetachingEntities();
                        deleted++;
                    }
                    // Deleted entries still advance the progress bar so that it reaches the end.
                    relativeWidth += widthIncrement;
                    updateSyncScreenProgress((int) relativeWidth);
                    continue;
                }

                String id = personObject.getString("person_id");
                // optString gives "" for a missing key, and the has checks below end with the same
                // "" default.
                String title = personObject.optString("person_title");
                String firstname = personObject.optString("person_firstname");
                String lastname = personObject.optString("person_lastname");
                String firstname_sort = Utils.replaceNameForSorting(personObject.optString("person_firstname"));
                String lastname_sort = Utils.replaceNameForSorting(personObject.optString("person_lastname"));
                String fotoPath = personObject.optString("person_photo");
                String thumbnailPath = personObject.optString("person_thumbnail");
                String email = "";
                // Without permission to show contact details the e-mail address stays empty.
                if (showContactDetails)
                    email = personObject.optString("person_email");
                String company = "";
                if (personObject.has("person_company")) {
                    company = personObject.optString("person_company");
                }
                String position = "";
                if (personObject.has("person_position")) {
                    position = personObject.optString("person_position");
                }
                String shortInfo = "";
                if (personObject.has("person_desc")) {
                    shortInfo = personObject.optString("person_desc");
                }
                String city = "";
                if (personObject.has("person_city")) {
                    city = personObject.optString("person_city");
                }

                String deletedFlag = personObject.optString("person_deleted");
                Boolean needSync = false;
                Boolean favorite = false;

                // A timestamp is taken only when it is present, not JSON null, not empty and not
                // the text "null", and it is converted from seconds to milliseconds. Example: 12
                // becomes 12000. A non-numeric value makes getLong throw, which ends the import.
                Long updateTS = null;
                if (personObject.has("person_unix_ts") && !personObject.isNull("person_unix_ts")
                        && !personObject.optString("person_unix_ts").isEmpty() && !personObject.optString("person_unix_ts").equals("null")) {
                    updateTS = personObject.getLong("person_unix_ts") * 1000;
                }
                Long setupCompleteTS = null;
                if (personObject.has("setup_complete_unix_ts") && !personObject.isNull("setup_complete_unix_ts")
                        && !personObject.optString("setup_complete_unix_ts").isEmpty() && !personObject.optString("setup_complete_unix_ts").equals("null")) {
                    setupCompleteTS = personObject.getLong("setup_complete_unix_ts") * 1000;
                }
                String xing = personObject.optString("person_xing", "");
                String linkedin = personObject.optString("person_linkedin", "");

                // needSync and favorite start as false; for a known person they are copied from
                // the stored row before an update.
                Person person = new Person(id, title, firstname, lastname, firstname_sort, lastname_sort, fotoPath, thumbnailPath,
                        email, company, position, shortInfo, city, deletedFlag, needSync, favorite, updateTS, setupCompleteTS, xing, linkedin);

                // Inserting data into convention_profile table
                String conventionProfileId = mConventionId + personObject.getString("person_id");
                // The chat and e-mail permissions stay "no" unless contact details may be shown.
                String chatAllowed = "no";
                if (showContactDetails)
                    chatAllowed = profileObject.optString("person_chat");
                String emailAllowed = "no";
                if (showContactDetails)
                    emailAllowed = profileObject.optString("person_email_flag");
                // When absent, visible defaults to "no", exhibitor_id to the text "null" and
                // belongs_to_convention to true.
                String visible = profileObject.optString("visible", "no");
                String checkin = profileObject.optString("checkin");

                Long checkinTS = null;
                if (profileObject.has("last_checkin_unix_ts") && !profileObject.isNull("last_checkin_unix_ts")
                        && !profileObject.optString("last_checkin_unix_ts").isEmpty() && !profileObject.optString("last_checkin_unix_ts").equals("null")) {
                    checkinTS = profileObject.getLong("last_checkin_unix_ts") * 1000;
                }
                // Matchmaking, rank and score start at 0. Matchmaking is filled in from the tags
                // below, and rank and score may be copied from the stored profile.
                int matchmakingCount = 0;
                Long profileSetupCompleteTS = null;
                if (profileObject.has("setup_complete_unix_ts") && !profileObject.isNull("setup_complete_unix_ts")
                        && !profileObject.optString("setup_complete_unix_ts").isEmpty()
                        && !profileObject.optString("setup_complete_unix_ts").equals("null")) {
                    profileSetupCompleteTS = profileObject.getLong("setup_complete_unix_ts") * 1000;
                }
                Long profileUpdatedTS = null;
                if (profileObject.has("person_unix_ts") && !profileObject.isNull("person_unix_ts")
                        && !profileObject.optString("person_unix_ts").isEmpty() && !profileObject.optString("person_unix_ts").equals("null")) {
                    profileUpdatedTS = profileObject.getLong("person_unix_ts") * 1000;
                }
                String exhibitor_id = profileObject.optString("exhibitor_id", "null");
                int rank = 0;
                int score = 0;
                String person_ticket = personObject.optString("person_ticket");
                Boolean belongsToConvention = personObject.optBoolean("belongs_to_convention", true);
                ConventionProfile conventionProfile = new ConventionProfile(conventionProfileId, chatAllowed, emailAllowed,
                        visible, checkin, checkinTS, matchmakingCount, profileSetupCompleteTS, profileUpdatedTS,
                        exhibitor_id, rank, score, person_ticket, belongsToConvention, personObject.getString("person_id"), mConventionId);

                Person personFromDb = personDao.load(person.getID());
                // Uses the same key as the new profile: the convention id followed by the person
                // id as text, so convention 7 and person "42" give "742".
                ConventionProfile conventionProfileFromDb = conventionProfileDao.load(mConventionId + personObject.getString("person_id"));

                // if person does not exist in database, save to DB.
                if (personFromDb == null) {
                    // A convention profile stored before the person (the user's own, from a
                    // profile fetch) is replaced, or the batched insert fails on its id.
                    if (conventionProfileFromDb != null) {
                        conventionProfileListToDelete.add(conventionProfileFromDb);
                    }
                    conventionProfileListToInsert.add(conventionProfile);
                    persons.add(person);
                } else {
                    // Compares field by field, and two timestamps match when both are null or both
                    // are equal. Company, position, description and city are not compared, so a
                    // change only in those fields leaves the stored row unchanged.
                    boolean personDataEqual = person.getTitle().equals(personFromDb.getTitle()) &&
                            person.getFirstname().equals(personFromDb.getFirstname()) &&
                            person.getLastname().equals(personFromDb.getLastname()) &&
                            person.getFotoPath().equals(personFromDb.getFotoPath()) &&
                            person.getThumbnailPath().equals(personFromDb.getThumbnailPath()) &&
                            person.getEmail().equals(personFromDb.getEmail()) &&
                            person.getDeleted().equals(personFromDb.getDeleted()) &&
                            ((personFromDb.getPersonUnixTS() == null && person.getPersonUnixTS() == null) ||
                                    (personFromDb.getPersonUnixTS() != null && person.getPersonUnixTS() != null &&
                                            person.getPersonUnixTS().equals(personFromDb.getPersonUnixTS()))) &&
                            ((personFromDb.getSetupCompleteUnixTS() == null && person.getSetupCompleteUnixTS() == null) ||
                                    (personFromDb.getSetupCompleteUnixTS() != null && person.getSetupCompleteUnixTS() != null &&
                                            person.getSetupCompleteUnixTS().equals(personFromDb.getSetupCompleteUnixTS()))) &&
                            person.getXing().equals(personFromDb.getXing()) &&
                            person.getLinkedIn().equals(personFromDb.getLinkedIn());

                    // if person data is not identical, save it in DB.
                    if (!personDataEqual) {
                        // Flags kept only on the device are copied from the stored row so that an
                        // update from the server does not reset them.
                        person.setNeedSync(personFromDb.getNeedSync());
                        person.setFavorite(personFromDb.getFavorite());
                        personsToUpdate.add(person);
                    }

                    // without a stored convention profile the new one is simply inserted
                    if (conventionProfileFromDb != null) {
                        // Rank and score are not compared. When any other field differs, the
                        // profile is replaced with a delete followed by an insert instead of being
                        // updated.
                        boolean conventionProfileEqual = conventionProfile.getChat_allowed().equals(conventionProfileFromDb.getChat_allowed()) &&
                                conventionProfile.getEmail_allowed().equals(conventionProfileFromDb.getEmail_allowed()) &&
                                conventionProfile.getCheckin().equals(conventionProfileFromDb.getCheckin()) &&
                                conventionProfile.getVisible().equals(conventionProfileFromDb.getVisible()) &&
                                ((conventionProfileFromDb.getCheckinUnixTS() == null && conventionProfile.getCheckinUnixTS() == null) ||
                                        (conventionProfileFromDb.getCheckinUnixTS() != null && conventionProfile.getCheckinUnixTS() != null &&
                                                conventionProfile.getCheckinUnixTS().equals(conventionProfileFromDb.getCheckinUnixTS()))) &&
                                conventionProfile.getExhibitor_id().equals(conventionProfileFromDb.getExhibitor_id()) &&
                                ((conventionProfileFromDb.getPersonUnixTS() == null && conventionProfile.getPersonUnixTS() == null) ||
                                        (conventionProfileFromDb.getPersonUnixTS() != null && conventionProfile.getPersonUnixTS() != null &&
                                                conventionProfile.getPersonUnixTS().equals(conventionProfileFromDb.getPersonUnixTS()))) &&
                                ((conventionProfileFromDb.getSetupCompleteUnixTS() == null && conventionProfile.getSetupCompleteUnixTS() == null) ||
                                        (conventionProfileFromDb.getSetupCompleteUnixTS() != null && conventionProfile.getSetupCompleteUnixTS() != null &&
                                                conventionProfile.getSetupCompleteUnixTS().equals(conventionProfileFromDb.getSetupCompleteUnixTS()))) &&
                                conventionProfileFromDb.getBelongsToConvention() == conventionProfile.getBelongsToConvention();
                        if (!conventionProfileEqual) {
                            // Rank and score carry over only while the person still belongs to the
                            // convention; otherwise they are reset to 0.
                            if (conventionProfile.getBelongsToConvention()) {
                                conventionProfile.setRank(conventionProfileFromDb.getRank());
                                conventionProfile.setScore(conventionProfileFromDb.getScore());
                            } else {
                                conventionProfile.setRank(0);
                                conventionProfile.setScore(0);
                            }
                            conventionProfileListToInsert.add(conventionProfile);
                            conventionProfileListToDelete.add(conventionProfileFromDb);
                            // When the logged-in user's own profile has a newer server timestamp
                            // than the stored one, the setup request is posted to the current
                            // activity's UI thread. Example: stored 12000 and incoming 15000
                            // trigger it; equal or missing timestamps do not.
                            if (UserManager.INSTANCE.isLoggedIn() &&
                                    person.getID().equals(UserPreferences.INSTANCE.getCurrentUserId()) &&
                                    !mGlobalPreferences.getCurrentConventionString().isEmpty() &&
                                    conventionProfile.getPersonUnixTS() != null && conventionProfileFromDb.getPersonUnixTS() != null &&
                                    conventionProfile.getPersonUnixTS() > conventionProfileFromDb.getPersonUnixTS()) {
                                Controller.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendSetupRequest();
                                    }
                                });
                            }
                        }
                    } else {
                        conventionProfileListToInsert.add(conventionProfile);
                    }
                }

                List<String> ownTagIds = new ArrayList<String>();
                List<String> searchTagIds = new ArrayList<String>();

                // Inserting to person has tags table
                if (profileObject.has("has_tags") && !profileObject.isNull("has_tags")) {
                    // Tags are treated as new when no convention profile was stored, whereas
                    // groups below are treated as new when no person was stored. A person without
                    // a stored profile therefore skips the membership check inside insertTags.
                    List<PersonHasTags> ownTagsList = insertTags(person.getID(),
                            profileObject.getJSONArray("has_tags"), "ownTag", conventionProfileFromDb == null);
                    personTagsListToInsert.addAll(ownTagsList);

                    for (PersonHasTags pt : personTagsListToInsert) {
                        ownTagIds.add(String.valueOf(pt.getTag_id()));
                    }

                    //Used for local matchmaking calculation
                    if (conventionProfileListToInsert.size() > 0
                            && conventionProfileListToInsert.get(conventionProfileListToInsert.size() - 1) == conventionProfile) {
                        // Matchmaking is set only if this iteration queued the profile, found by
                        // identity with the last queued entry; an unchanged profile keeps its
                        // stored count. The count uses the full has_tags array, not the returned
                        // rows, which may be empty.
                        conventionProfileListToInsert.get(conventionProfileListToInsert.size() - 1).setMatchmaking(getMatchmakingCount(profileObject.getJSONArray("has_tags")));
                    }

                }
                if (profileObject.has("search_tags") && !profileObject.isNull("search_tags")) {
                    List<PersonHasTags> searchTagsList = new ArrayList<>();
                    // Search tags follow the same rules as own tags and are stored with the type
                    // "searchTag".
                    searchTagsList.addAll(insertTags(person.getID(),
                            profileObject.getJSONArray("search_tags"), "searchTag", conventionProfileFromDb == null));

                    for (PersonHasTags pt : searchTagsList) {
                        searchTagIds.add(String.valueOf(pt.getTag_id()));
                    }

                    personTagsListToInsert.addAll(searchTagsList);
                }

                if (personObject.has("groups") && !personObject.isNull("groups")) {
                    // Groups are treated as new only when the person is not stored, so a known
                    // person's stored groups are deleted and rebuilt whenever the key is present.
                    List<PersonHasGroups> personGroups = insertGroups(person.getID(), personObject.getJSONArray("groups"), personFromDb == null);
                    if (personGroups != null && !personGroups.isEmpty()) {
                        personGroupsListToInsert.addAll(personGroups);
                    }
                }
                // Notes that the logged-in user's own entry is in this payload.
                if (UserManager.INSTANCE.isLoggedIn() && person.getID().equals(UserPreferences.INSTANCE.getProfile().getPersonId())) {
                    currentPerson = true;
                }

                relativeWidth += widthIncrement;
                updateSyncScreenProgress((int) relativeWidth);
            }

            // Insert into Database
            personDao.insertInTx(persons);
            // Each batch call runs in its own transaction, so if a later call fails the earlier
            // ones stay written and the catch still resets the version.
            personDao.updateInTx(personsToUpdate);
            // Replaced profiles are deleted before the insert so that their ids are free when the
            // same ids are written again.
            conventionProfileDao.deleteInTx(conventionProfileListToDelete);
            conventionProfileDao.insertInTx(conventionProfileListToInsert);
            personHasTagsDao.insertInTx(personTagsListToInsert);
            personHasGroupsDao.insertInTx(personGroupsListToInsert);

            // Counts all stored person rows, used only for the log line below.
            long persons_db = personDao.loadAll().size();
            // The sync timestamp is recorded only after all writes succeed. A missing "timestamp"
            // key throws here and sends the import to the catch even though the rows are already
            // written.
            new PersonQueries().insertOrUpdateTimestampOfPersonListSync(conventionId, wholeObject.getString("timestamp"));

            if(currentPerson) {
                // Runs after the writes so the sync reads the imported own entry; the result is
                // only logged.
                InternalUserSync.syncProfileWithDb(new InternalUserSync.InternalUserSyncCb() {
                    @Override
                    public void success() {
                        Log.d(TAG, "syncProfileWithDb success");
                    }

                    @Override
                    public void failed() {
                        Log.e(TAG, "syncProfileWithDb failed");
                    }
                });
            }

            // Float steps can add up to slightly less than 100, and an empty list adds nothing, so
            // the bar is set to 100 explicitly.
            if (relativeWidth < 100) {
                updateSyncScreenProgress(100);
            }

            long elapsedTime = System.currentTimeMillis() - time;
            inserted = persons.size();
            updated = personsToUpdate.size();
            Log.d(TAG, "InsertPersons ElapsedTime = " + elapsedTime + " | Entities: " + persons_db + " | Inserted: " + inserted + " | Updated: " + updated + " | Deleted: " + deleted);

        } catch (Exception ex) {
            Log.e(TAG, "insertPersons: " + ex);
            mGlobalPreferences.setVersionPersons(-1, String.valueOf(conventionId));
        }
    }

    /**
     * Fetches the user's convention profile again with a completion callback that does nothing and
     * null as the second argument.
     */
    private void sendSetupRequest() {
        ProfileController.INSTANCE.fetchConventionProfile(() -> {
            return null;
        }, null, eLoadingType.VIEW);
    }

    /**
     * Passes the progress on only when the sync fragment is the current fragment; otherwise the
     * value is dropped.
     */
    private void updateSyncScreenProgress(int percent) {
        MeaFragment currentFragment = ViewController.getCurrentFragment();
        if (currentFragment instanceof ConventionSyncFragment) {
            ((ConventionSyncFragment) currentFragment).updatePersonDataProgress(percent);
        }
    }
}
