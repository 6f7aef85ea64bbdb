/*
 * Copies the logged-in user's stored profile into the local database and reports the result
 * through the first callback only. run() first writes the Person row and replaces the person's
 * group links. In convention context it then writes the ConventionProfile row for the current
 * convention, rebuilds the person's search tags and refreshes matchmaking. The steps have no
 * shared transaction, so anything written before a thrown exception stays written and only
 * failed() is reported. The Person row is always written before the group links that point to it.
 */
package net.caldetra.mea.util.profile;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.database.customQueries.PersonQueries;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonHasGroups;
import net.caldetra.mea.model.greenDao.PersonHasGroupsDao;
import net.caldetra.mea.model.greenDao.PersonHasTags;
import net.caldetra.mea.model.greenDao.PersonHasTagsDao;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Runs synchronously on the caller's thread; InternalUserSync calls run() directly instead of
 * handing the task to an executor.
 */
final class ProfileToDbSyncTask implements Runnable {
    /**
     * True adds the convention steps (convention profile, search tags, matchmaking); false stops
     * after the person and group rows.
     */
    final boolean conventionContext;
    /**
     * May be null or empty; only index 0 is ever called.
     */
    final InternalUserSync.InternalUserSyncCb[] cbs;

    ProfileToDbSyncTask(boolean conventionContext, InternalUserSync.InternalUserSyncCb[] cbs) {
        this.conventionContext = conventionContext;
        this.cbs = cbs;
    }

    @Override
    public void run() {
        // The outer catch handles exceptions that escape the inner block, including one thrown by
        // success() or by the inner failed() call, and then calls failed(). So a success() that
        // throws is followed by failed().
        try {
            long start = System.currentTimeMillis();
            try {
                Profile profileToSync = UserPreferences.INSTANCE.getProfile();
                // A person missing from the database gives null here, and a default entity is
                // created below.
                Person currentPerson = DatabaseController.getDaoSession().getPersonDao().load(profileToSync.getPersonId());
                ConventionProfile currentConventionProfile = null;



                if (conventionContext) {
                    // unique() throws if more than one row matches; the inner catch turns that
                    // into failed().
                    currentConventionProfile = DatabaseController.getDaoSession().getConventionProfileDao().queryBuilder()
                            .where(ConventionProfileDao.Properties.Person_id.eq(profileToSync.getPersonId()),
                                    ConventionProfileDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionString()))
                            .unique();
                }

                boolean personExistsInDb = true;
                if (currentPerson == null) {
                    personExistsInDb = false;
                    currentPerson = InternalUserSync.generateDefaultPersonEntity(profileToSync.getPersonId());
                }

                //only update necessary fields
                currentPerson.setID(profileToSync.getPersonId());
                currentPerson.setTitle(profileToSync.getPersonTitle());
                currentPerson.setFirstname(profileToSync.getFirstName());
                currentPerson.setLastname(profileToSync.getLastName());
                currentPerson.setComperatorFirstname(Utils.replaceNameForSorting(profileToSync.getFirstName()));
                currentPerson.setComperatorLastname(Utils.replaceNameForSorting(profileToSync.getLastName()));
                currentPerson.setFotoPath(profileToSync.getPhoto());
                currentPerson.setThumbnailPath(profileToSync.getThumbnail());
                currentPerson.setPersonUnixTS(profileToSync.getPersonUnixTS());
                currentPerson.setSetupCompleteUnixTS(profileToSync.getSetupCompleteUnixTS());
                currentPerson.setEmail(profileToSync.getPersonEmail());

                // A stored person keeps its own favorite and needSync flags; a newly created one
                // starts with both false.
                if (personExistsInDb) {
                    currentPerson.setFavorite(currentPerson.getFavorite());
                    currentPerson.setNeedSync(currentPerson.getNeedSync());
                } else {
                    currentPerson.setFavorite(false);
                    currentPerson.setNeedSync(false);
                }

                // insertOrReplace covers both cases, so the same call works whether or not the
                // person row already existed.
                DatabaseController.getDaoSession().getPersonDao().insertOrReplace(currentPerson);
                //cleanup old groups
                PersonHasGroupsDao personHasGroupsDao = DatabaseController.getDaoSession().getPersonHasGroupsDao();
                List<PersonHasGroups> currentGroups = personHasGroupsDao.queryBuilder().where(PersonHasGroupsDao.Properties.Person_id.eq(currentPerson.getID()))
                        .list();
                // Deletes all of the person's group links before inserting the profile's list, so
                // the stored links end up matching the profile exactly.
                if (currentGroups != null && !currentGroups.isEmpty()) {
                    DeleteQuery<PersonHasGroups> personHasGroupsDeleteQuery = personHasGroupsDao.queryBuilder().where(PersonHasGroupsDao.Properties.Person_id.eq(currentPerson.getID())).buildDelete();
                    personHasGroupsDeleteQuery.executeDeleteWithoutDetachingEntities();
                }



                List<PersonHasGroups> groupsToInsert = new ArrayList<>();
                // A null group list or a non-numeric id (Long.valueOf) throws after the person row
                // and the delete have already run, so the person is left with no group links and
                // failed() is reported.
                List<String> groups = profileToSync.getGroups();
                for (String currentGroupId : groups) {
                    PersonHasGroups personHasGroups = new PersonHasGroups();
                    personHasGroups.setGroup_id(Long.valueOf(currentGroupId));
                    personHasGroups.setPerson_id(currentPerson.getID());
                    groupsToInsert.add(personHasGroups);
                }

                if (!groupsToInsert.isEmpty()) {
                    DatabaseController.getDaoSession().getPersonHasGroupsDao().insertInTx(groupsToInsert);
                }

                // The default id is the convention string followed by the person id, for example
                // "12" and "345" give "12345".
                if (currentConventionProfile == null && conventionContext) {
                    currentConventionProfile = InternalUserSync.generateDefaultConventionProfileEntity(currentPerson, GlobalPreferences.getInstance().getCurrentConventionString());
                }

                // The default entity is null when its builder catches an exception, for example
                // when the convention string isn't a number.
                if (currentConventionProfile == null && conventionContext) {
                    if (cbs != null && cbs[0] != null) {
                        cbs[0].failed();
                    }
                    return;
                }
                if (conventionContext) {
                    // Sets the same composite key the default uses, so insertOrReplace overwrites
                    // the one row for this person and convention.
                    currentConventionProfile.setId(GlobalPreferences.getInstance().getCurrentConventionString() + profileToSync.getPersonId());
                    currentConventionProfile.setPerson_id(profileToSync.getPersonId());
                    currentConventionProfile.setConvention_id(GlobalPreferences.getInstance().getCurrentConventionLong());

                    // A profile without the convention's setup time (a login's) keeps the stored one.
                    if (profileToSync.getConventionSetupCompleteUnixTS() != null) {
                        currentConventionProfile.setSetupCompleteUnixTS(profileToSync.getConventionSetupCompleteUnixTS());
                    }
                    // Unlike the setup time above, these two timestamps are always taken from the
                    // profile, even if null.
                    currentConventionProfile.setPersonUnixTS(profileToSync.getConventionPersonUnixTS());
                    currentConventionProfile.setCheckinUnixTS(profileToSync.getLastCheckinUnixTS());

                    // Keeps the stored check-in flag; the profile doesn't supply one.
                    currentConventionProfile.setCheckin(currentConventionProfile.getCheckin());
                    currentConventionProfile.setChat_allowed(profileToSync.getChat());
                    currentConventionProfile.setEmail_allowed(profileToSync.getEmailFlag());
                    currentConventionProfile.setPerson_ticket(profileToSync.getPersonTicket());

                    DatabaseController.getDaoSession().getConventionProfileDao().insertOrReplace(currentConventionProfile);

                    //Search Tags
                    boolean tagsChanged = false;
                    List<String> finalListOfTags = new ArrayList<>();
                    List<PersonHasTags> personHasTagsList = new ArrayList<>();
                    List<String> searchTags = profileToSync.getSearchTags();
                    List<String> ownTags = new ArrayList<>();

                    // Stored search tags are filtered by person, current convention and the
                    // "searchTag" type.
                    if (searchTags != null && ownTags != null) {
                        QueryBuilder<PersonHasTags> personHasTagsQueryBuilder = DatabaseController.getDaoSession().getPersonHasTagsDao().queryBuilder();
                        personHasTagsQueryBuilder.where(PersonHasTagsDao.Properties.Person_id.eq(profileToSync.getPersonId()),
                                PersonHasTagsDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionString()),
                                PersonHasTagsDao.Properties.Tag_type.eq("searchTag"));
                        personHasTagsQueryBuilder.orderDesc(PersonHasTagsDao.Properties.Tag_type);
                        personHasTagsQueryBuilder.orderAsc(PersonHasTagsDao.Properties.Tag_id);
                        Query<PersonHasTags> query = personHasTagsQueryBuilder.build();


                        finalListOfTags.addAll(searchTags);
                        finalListOfTags.addAll(ownTags);
                        // An empty list leaves the person with no search tags.
                        if (finalListOfTags.isEmpty()) {
                            // Deleting here makes query.list() empty below, but searchTags is also
                            // empty, so nothing is inserted.
                            personHasTagsQueryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
                        }

                        // Each incoming id is compared against every stored row, and any stored
                        // row with a different tag id deletes them all. Example: stored [5] with
                        // incoming ["5"] matches, nothing changes and nothing is inserted. Stored
                        // [5, 7] with incoming ["5", "7"] differ at row 7 when checking "5", so
                        // both are deleted and re-inserted.
                        for (String id : finalListOfTags) {
                            if (!tagsChanged) {
                                if (query.list().size() != 0) {
                                    for (PersonHasTags personHasTagsExisting : query.list()) {
                                        if (!String.valueOf(personHasTagsExisting.getTag_id()).equals(id)) {
                                            // Deletes all of this person's search tags for the
                                            // current convention, not only the mismatching one. After the
                                            // first delete no further checks run.
                                            personHasTagsQueryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
                                            tagsChanged = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // After a delete, or when no rows were stored, every incoming tag is built
                        // anew; a non-numeric tag makes Long.valueOf throw and leads to failed().
                        if (tagsChanged || query.list().size() == 0) {
                            for (String searchTag : searchTags) {
                                personHasTagsList.add(new PersonHasTags(profileToSync.getPersonId(), Long.valueOf(searchTag), "searchTag", GlobalPreferences.getInstance().getCurrentConventionLong()));
                            }
                            for (String ownTag : ownTags) {
                                personHasTagsList.add(new PersonHasTags(profileToSync.getPersonId(), Long.valueOf(ownTag), "ownTag", GlobalPreferences.getInstance().getCurrentConventionLong()));
                            }
                        }
                        // Inserted when the stored rows were deleted or there were none.
                        if (!personHasTagsList.isEmpty()) {
                            DatabaseController.getDaoSession().getPersonHasTagsDao().insertOrReplaceInTx(personHasTagsList);
                        }
                    }
                    // Runs in convention context even when the tags were left unchanged.
                    new PersonQueries().updateMatchmaking();
                }
            } catch (Exception e) {
                // A caught error gives failed() only.
                if (cbs != null && cbs[0] != null) {
                    cbs[0].failed();
                }
                return;
            }
            Log.b(InternalUserSync.TAG, "--- sync database with profile DONE" + " - ElapsedTime: " + (System.currentTimeMillis() - start) + " ---");
            if (cbs != null && cbs[0] != null) {
                cbs[0].success();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cbs != null && cbs[0] != null) {
                cbs[0].failed();
            }
        }
    }
}
