/*
 * Runs the person-related database reads and writes behind the app's person lists: greenDAO query
 * builders for simple lookups, and hand-built SQL for searching, filtering and sorted lists. Most
 * list queries limit persons to a group scope held in mGroupId and showAllPersons. setGroupId sets
 * that scope and must run before those queries; -1 widens the scope to every group of the current
 * convention, which comes from the inherited mGlobalPrefs. Raw-SQL results are read from a cursor
 * whose first column is taken as the person id, and each person is then loaded through PersonDao;
 * getBestMatchPersonList instead fills Person objects straight from cursor columns.
 * updateMatchmaking writes the per-profile match counts that best-match ordering sorts on, and the
 * favorite and timestamp methods keep track of local favorite changes and per-convention
 * person-list sync times.
 */
package net.caldetra.mea.database.customQueries;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.ConventionHasPersonGroups;
import net.caldetra.mea.model.greenDao.ConventionHasPersonGroupsDao;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakersDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.model.greenDao.PersonHasGroups;
import net.caldetra.mea.model.greenDao.PersonHasGroupsDao;
import net.caldetra.mea.model.greenDao.PersonHasTags;
import net.caldetra.mea.model.greenDao.PersonHasTagsDao;
import net.caldetra.mea.model.greenDao.PersonListSync;
import net.caldetra.mea.model.greenDao.PersonListSyncDao;
import net.caldetra.mea.model.greenDao.PersonMetaFieldsDao;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.model.greenDao.TagDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.PersonFilterHelper;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.Join;
import org.greenrobot.greendao.query.QueryBuilder;

public class PersonQueries extends BaseQueries {

    /**
     * Log tag used by updateMatchmaking and the sync-timestamp methods.
     */
    private static final String TAG = "PersonQueries";

    /**
     * Sort modes taken by getPersonlistOrderBy and orderBy; BESTMATCH sorts on the matchmaking
     * counts that updateMatchmaking writes into the convention profiles.
     */
    public enum Order{LASTNAME, COMPANY, FAVORITE, BESTMATCH};

    /**
     * Session fetched once, when the object is built. Most methods query through it, but
     * getPersonById, getPersonGroups and the two raw-SQL filter methods get a session from
     * DatabaseController again.
     */
    protected DaoSession mDaoSession        = DatabaseController.getDaoSession();
    protected PersonDao  mPersonDao         = mDaoSession.getPersonDao();
    /**
     * Group whose persons the list queries return, together with the child groups getChildGroup
     * yields for it; it stays null until setGroupId runs.
     */
    protected Long mGroupId;
    /**
     * True when setGroupId got -1; the list queries then span all groups of the current convention
     * instead of mGroupId and its children.
     */
    protected boolean showAllPersons = false;

    /**
     * Holds the object that getInstance creates on its first call; each PersonQueries object has
     * its own field.
     */
    private PersonQueries instance;

    public PersonQueries() {
    }

    /**
     * Returns the PersonQueries stored in this object's field, creating it on the first call and
     * returning the same one afterwards.
     */
    public PersonQueries getInstance(){
        if(instance == null){
            instance = new PersonQueries();
        }
        return instance;
    }

    /**
     * A group id of -1 switches the queries to all groups of the current convention, any other id
     * back to that group. A null id throws on the equals call.
     */
    public void setGroupId(Long pGroupId){
        mGroupId = pGroupId;
        showAllPersons = mGroupId.equals(-1L);
    }

    /**
     * Looks up a person by id and returns the first match, or null. pGetDeleted also admits rows
     * whose Deleted column is not "no", and pNeedsSync skips the check that the person belongs to
     * the given convention.
     */
    public Person getPersonById(String pPersonId, String pConventionId, boolean pGetDeleted, boolean pNeedsSync){

        DaoSession lDaoSession = DatabaseController.getDaoSession();
        PersonDao lPersonDao = lDaoSession.getPersonDao();

        QueryBuilder lPersonQB = lPersonDao.queryBuilder();
        lPersonQB.where(
                PersonDao.Properties.ID.eq(pPersonId));

        if(!pGetDeleted) {
            lPersonQB.where(
                    PersonDao.Properties.Deleted.eq("no"));
        }

        if (!pNeedsSync){ // Filter only if needsSync is false
            // Two joins link the person to its group rows and those groups to convention rows, so
            // only persons in a group of pConventionId pass. A person in several such groups
            // yields several rows, which is why only the first row is used below.
            Join lPersonToConventionsJoin = lPersonQB.join(PersonHasGroups.class, PersonHasGroupsDao.Properties.Person_id);
            Join lConventionDoesPersonGroupsJoin = lPersonQB.join(lPersonToConventionsJoin, PersonHasGroupsDao.Properties.Group_id, ConventionHasPersonGroups.class, ConventionHasPersonGroupsDao.Properties.Group_id);
            lConventionDoesPersonGroupsJoin.where(ConventionHasPersonGroupsDao.Properties.Convention_id.eq(pConventionId));
        }



        List<Person> lPerson = lPersonQB.build().list();

        Person personFound = null;

        // An empty result leaves personFound null, so callers get null for an unknown, deleted or
        // out-of-convention id.
        if (lPerson.size() >0) {
            personFound = lPerson.get(0);
        }

        return personFound;

    }

    /**
     * Returns the person's group ids, not group names, as strings, limited to groups linked to the
     * current convention; the list is empty when none match.
     */
    public List<String> getPersonGroups(String pPersonId){

        DaoSession lDaoSession = DatabaseController.getDaoSession();
        PersonHasGroupsDao lPersonHasGroupsDao = lDaoSession.getPersonHasGroupsDao();

        QueryBuilder lQueryBuilder = lPersonHasGroupsDao.queryBuilder();
        lQueryBuilder.where(PersonHasGroupsDao.Properties.Person_id.eq(pPersonId));
        // Restricting to the current convention's groups hides the person's memberships in other
        // conventions.
        lQueryBuilder.where(PersonHasGroupsDao.Properties.Group_id.in(getAllGroupIdsFromCurrentConvention()));
        List<PersonHasGroups> lPersonHasGroups = lQueryBuilder.build().list();

        List<String> lGroupNames = new ArrayList<>();

        for (PersonHasGroups lPersonHasGroup : lPersonHasGroups) {
            lGroupNames.add(String.valueOf(lPersonHasGroup.getGroup_id()));
        }

        return  lGroupNames;

    }

    /**
     * Reads the group ids linked to the current convention into a new list on each call, in
     * whatever order the database returns them; it serves as the all-groups scope when
     * showAllPersons is set.
     */
    public List<Long> getAllGroupIdsFromCurrentConvention(){

        List<Long> lSortedGroupIds = new ArrayList<>();

        QueryBuilder lAllGroupsQuery =  mDaoSession.getConventionHasPersonGroupsDao().queryBuilder().where(ConventionHasPersonGroupsDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionString()));
        List<ConventionHasPersonGroups> lAllGroups = lAllGroupsQuery.list();
        for (ConventionHasPersonGroups lGroup : lAllGroups) {
            lSortedGroupIds.add(lGroup.getGroup_id());
        }

        return lSortedGroupIds;

    }

    /**
     * Collects the tags the person holds with the given tag type in the current convention; each
     * link row's getTag() supplies the Tag object.
     */
    public List<Tag> getTagsFromPerson(String personId, String tagType) {
        QueryBuilder<PersonHasTags> tagQueryBuilder = mDaoSession.getPersonHasTagsDao().queryBuilder();

        tagQueryBuilder.where(PersonHasTagsDao.Properties.Person_id.eq(personId),
                PersonHasTagsDao.Properties.Tag_type.eq(tagType),
                PersonHasTagsDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionString()));

        List<Tag> tags = new ArrayList<>();

        for(PersonHasTags personHasTags: tagQueryBuilder.list()) {
            tags.add(personHasTags.getTag());
        }
        return tags;

    }

    /**
     * Lists non-deleted persons that hold tag tagId with type tagType and have a convention
     * profile flagged as belonging to the convention, optionally ordered through orderBy.
     */
    public List<Person> getPersonsWithTag(Long tagId, String tagType, Order pOrder) {
        QueryBuilder<Person> qb = mPersonDao.queryBuilder();

        qb.where(PersonDao.Properties.Deleted.eq("no"));

        qb.join(PersonHasTags.class, PersonHasTagsDao.Properties.Person_id)
                .where(PersonHasTagsDao.Properties.Tag_id.eq(tagId),
                       PersonHasTagsDao.Properties.Tag_type.eq(tagType));

        // Membership is decided by BelongsToConvention=1 on any profile of the person, not by
        // comparing a convention id.
        Join lPersonToConventionsJoin = qb.join(ConventionProfile.class, ConventionProfileDao.Properties.Person_id);
        lPersonToConventionsJoin.where(ConventionProfileDao.Properties.BelongsToConvention.eq(1));

        if (pOrder != null) {
            orderBy(qb, pOrder);
        }
        // Several profile or tag rows per person would repeat that person in the join; distinct
        // collapses them to one.
        return qb.distinct().list();
    }

    /**
     * Persons in mGroupId or any of its child groups, with no deletion, convention or visibility
     * filter and no sort order; distinct removes repeats from persons in several of these groups.
     */
    public List<Person> getPersonListWithGroup() {
        QueryBuilder<Person> qb = mPersonDao.queryBuilder();

        qb.join(PersonHasGroups.class, PersonHasGroupsDao.Properties.Person_id).whereOr(
                PersonHasGroupsDao.Properties.Group_id.eq(mGroupId),
                PersonHasGroupsDao.Properties.Group_id.in(getChildGroup(mGroupId))
        );
        return qb.distinct().list();
    }

    /**
     * Builds one SQL string for the chosen sort option. fav replaces the group scope with the
     * favorite flag, withImage requires a thumbnail, and only visible profiles of the current
     * convention are listed; matchmaking and checkin hand off to their own queries.
     */
    public List<Person> getPersonListWithGroupSorted(String sortingOption, boolean fav, boolean withImage) {

        List<Long> lChildGroups = getChildGroup(mGroupId);
        String lChildGroupsString = "";

        String[] selectionArgs;
        String query = "SELECT * FROM person " +
                "LEFT OUTER JOIN convention_profile ON person."+ PersonDao.Properties.ID.columnName +" = convention_profile."+ ConventionProfileDao.Properties.Person_id.columnName ;

        // The group scope is a subselect of person ids from group rows for mGroupId and for each
        // child group; every id is bound as its own ? argument.
        if(!fav){

            lChildGroupsString = "SELECT person_has_groups."+ PersonHasGroupsDao.Properties.Person_id.columnName +" FROM person_has_groups WHERE person_has_groups."+ PersonHasGroupsDao.Properties.Group_id.columnName +" IN (";

            query += " WHERE (person."+ PersonDao.Properties.ID.columnName +" IN ("+ lChildGroupsString +"?,";

            // Room for mGroupId, each child id and the convention id, in that order of
            // placeholders.
            selectionArgs = new String[lChildGroups.size()+2];
            int index = 0;
            selectionArgs[index] = String.valueOf(mGroupId);
            index++;
            for (int i = 0; i < lChildGroups.size(); i++) {
                query += "?,";
                selectionArgs[index] = String.valueOf(lChildGroups.get(i));
                index++;
            }

            // Dropping the trailing comma and closing three parentheses ends the IN list, the
            // subselect's IN and the WHERE group. For example, group 3 with children 7 and 9 gives
            // "IN (?,?,?)))" with arguments 3, 7, 9, then the convention id.
            query = query.substring(0,query.length()-1)+ ")))"; // remove last ,

            // The last slot binds the convention id for the convention_profile condition appended
            // after both branches; the fav branch binds it at index 1.
            selectionArgs[index] = mGlobalPrefs.getCurrentConventionString();
        }else{
            // The favorites list has no group restriction, only Favorite=1 and the later
            // convention and visibility conditions.
            query+= " WHERE person."+ PersonDao.Properties.Favorite.columnName +"=?";
            selectionArgs = new String[2];
            selectionArgs[0] = "1";
            selectionArgs[1] = mGlobalPrefs.getCurrentConventionString();
        }

        // only add persons with images to the list if withImage is true
        if(withImage){
            // The literal text 'null' counts as no image, as do SQL NULL and the empty string.
            query+= " AND (person."+ PersonDao.Properties.ThumbnailPath.columnName +" != 'null' AND person."+ PersonDao.Properties.ThumbnailPath.columnName +" IS NOT NULL AND person."+ PersonDao.Properties.ThumbnailPath.columnName +" != '')";
        }

        // finally filter to the current convention
        query += " AND convention_profile."+ ConventionProfileDao.Properties.Convention_id.columnName+"=?";

        // Hidden profiles are left out whichever sort option is chosen.
        query += " AND convention_profile."+ ConventionProfileDao.Properties.Visible.columnName+"='yes'";

        List<Person> persons = new ArrayList<>();

        // Maps the option string to a case number. Any other string leaves -1, so no GROUP BY or
        // ORDER BY is added and rows come back in database order. A null option throws, as a
        // switch on a null String does.
        int sortingType = -1;
        switch (sortingOption) {
            case "name":
                sortingType = 0;
                break;
            case "random":
                sortingType = 1;
                break;
            case "matchmaking":
                sortingType = 2;
                break;
            case "setup_complete":
                sortingType = 3;
                break;
            case "checkin":
                sortingType = 4;
                break;
        }
        switch (sortingType) {
            case 0: // sort: name
                // Grouping by person id keeps one row per person if the profile join repeats them;
                // names sort by the comparator columns.
                query+=" GROUP BY person."+ PersonDao.Properties.ID.columnName;
                query+=" ORDER BY person."+ PersonDao.Properties.ComperatorLastname.columnName +" ASC,person."+ PersonDao.Properties.ComperatorFirstname.columnName +" ASC";
                break;
            case 1: // sort: random
                query+=" GROUP BY person."+ PersonDao.Properties.ID.columnName;
                query+=" ORDER BY RANDOM() ";
                break;
            case 2: // sort: matchmaking
                // Matchmaking and checkin sorting drop the query built above and return the result
                // of their own SQL. fav passes through to them, but withImage does not apply.
                persons.addAll(getBestMatchPersonList(fav));
                return persons;
            case 3: // sort: setup_complete
                // Persons without a setup-complete timestamp are dropped; the rest are listed
                // newest first, with ties sorted by last and then first name.
                query+=" AND convention_profile."+ ConventionProfileDao.Properties.SetupCompleteUnixTS.columnName+" IS NOT NULL ";
                query+=" GROUP BY person."+ PersonDao.Properties.ID.columnName;
                query+=" ORDER BY convention_profile."+ ConventionProfileDao.Properties.SetupCompleteUnixTS.columnName+" DESC,person."+ PersonDao.Properties.ComperatorLastname.columnName +" ASC,person."+ PersonDao.Properties.ComperatorFirstname.columnName +" ASC";
                break;
            case 4: // sort: checkin
                persons.addAll(getCheckinPersonList(fav));
                return persons;
        }

            if(persons.isEmpty()){

                Database db = mDaoSession.getDatabase();
                Cursor cursor = db.rawQuery(query, selectionArgs);

                if (cursor != null) {
                    if  (cursor.moveToFirst()) {
                        do {
                            // Column 0 is read as the person id, and the full entity is then
                            // loaded through PersonDao for that id.
                            String lPersonID = cursor.getString(0);
                            Person p = mDaoSession.getPersonDao().load(lPersonID);
                            persons.add(p);
                        } while(cursor.moveToNext());
                    }

                    // The cursor is closed after reading; if rawQuery throws, nothing here catches
                    // it.
                    cursor.close();
                }
            }

        return persons;
    }

    /**
     * Recomputes, for every profile of the current convention, how many of the user's search tags
     * the person holds as own tags, and stores that count as the profile's matchmaking value.
     */
    public void updateMatchmaking() {

        long lTime = System.currentTimeMillis();

        // Without a logged-in user, or with matchmaking switched off, no profile is touched and
        // only the elapsed time is logged.
        if(UserManager.INSTANCE.isLoggedIn() && GlobalPreferences.getInstance().getMatchmakingEnabled()){
            List<String> lProfileSearchTagList = UserPreferences.INSTANCE.getProfile().getSearchTags();
            // A null search-tag list also leaves every stored count unchanged.
            if(lProfileSearchTagList != null){

                HashMap<String, Integer> mapPersonIdsToMatchCount = new HashMap<>();

                List<ConventionProfile> lConvProfileList = new ArrayList<>();
                // Every profile of the current convention starts at 0, so persons who match no tag
                // still get their old count reset.
                lConvProfileList.addAll(mDaoSession.getConventionProfileDao().queryBuilder().where(ConventionProfileDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionString())).list());
                for (ConventionProfile lConvProfile : lConvProfileList) {
                    mapPersonIdsToMatchCount.put(lConvProfile.getPerson_id(), 0);
                }

                QueryBuilder<PersonHasTags> lPersonHasTagsQB = mDaoSession.getPersonHasTagsDao().queryBuilder();
                lPersonHasTagsQB.where(
                        PersonHasTagsDao.Properties.Tag_type.eq("ownTag"),
                        PersonHasTagsDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionString()),
                        PersonHasTagsDao.Properties.Tag_id.in(lProfileSearchTagList)
                );
                List<PersonHasTags> lPersonHasTagsList = lPersonHasTagsQB.list();
                // Each own tag that is among the user's search tags adds 1. For example, search
                // tags 5 and 8 and a person whose own tags are 5, 8 and 12 give a count of 2.
                for (PersonHasTags lPersonHasTags : lPersonHasTagsList) {

                    // Tag rows of persons without a profile in this convention are ignored, so no
                    // new profiles appear in the map.
                    if (mapPersonIdsToMatchCount.containsKey(lPersonHasTags.getPerson_id())){
                        int count = mapPersonIdsToMatchCount.get(lPersonHasTags.getPerson_id());
                        mapPersonIdsToMatchCount.put(lPersonHasTags.getPerson_id(),count+ 1);
                    }

                }

                List<ConventionProfile> lProfileUpdateList = new ArrayList<>();
                for (ConventionProfile lConventionProfile : lConvProfileList) {
                    // Writes each count back onto its profile entity before the batch update.
                    lConventionProfile.setMatchmaking(mapPersonIdsToMatchCount.get(lConventionProfile.getPerson_id()));
                    lProfileUpdateList.add(lConventionProfile);
                }
                // All profiles are written in one transaction.
                mDaoSession.getConventionProfileDao().updateInTx(lProfileUpdateList);

            }
        }


        long lElapsedTime = System.currentTimeMillis()-lTime;
        Log.d(TAG, "Updated Matchmaking finished - ElapsedTime: "+ lElapsedTime);

    }

    /**
     * Text search over the current group scope, combined with the general and tag filters; the
     * result is sorted by comparator last and first name.
     */
    public List<Person> getPersonListSearch(CharSequence pFilter, List<PersonFilterHelper.FilterData> filterDataList) {

        // The INNER JOIN on group rows admits only persons with at least one group row. The outer
        // joins bring in tags, profile, meta fields and tag names so the search text can match any
        // of them, which repeats each person many times until the GROUP BY.
        String whereQuery = "SELECT person."+ PersonDao.Properties.ID.columnName +" FROM person INNER JOIN person_has_groups "
                + "ON person."+ PersonDao.Properties.ID.columnName +" = person_has_groups."+ PersonHasGroupsDao.Properties.Person_id.columnName +" "
                + "LEFT OUTER JOIN PERSON_HAS_TAGS "
                + "ON person."+ PersonDao.Properties.ID.columnName +" = PERSON_HAS_TAGS."+ PersonHasTagsDao.Properties.Person_id.columnName +" "
                + "LEFT OUTER JOIN convention_profile "
                + "ON person."+ PersonDao.Properties.ID.columnName +" = convention_profile."+ ConventionProfileDao.Properties.Person_id.columnName +" "
                + "LEFT OUTER JOIN PERSON_META_FIELDS "
                + "ON person."+ PersonDao.Properties.ID.columnName +" = PERSON_META_FIELDS."+ PersonMetaFieldsDao.Properties.Person_id.columnName +" "
                + "LEFT OUTER JOIN Tags "
                + "ON PERSON_HAS_TAGS."+ PersonHasTagsDao.Properties.Tag_id.columnName +" = Tags."+ TagDao.Properties.Id.columnName;

        whereQuery += " WHERE (convention_profile."+ ConventionProfileDao.Properties.BelongsToConvention.columnName +"=1"; // filter for person is in current convention
        whereQuery += " AND person."+ PersonDao.Properties.Deleted.columnName +"='no'";
        whereQuery += " AND convention_profile."+ ConventionProfileDao.Properties.Visible.columnName +"='yes'"; // only visible profiles

        whereQuery += " )";

        if (!showAllPersons) {
            // Group ids go into the SQL as numbers. For example, group 3 with children 7 and 9
            // gives "IN (3,7,9)". The string starts with mGroupId, so it is never empty here.
            String ids = mGroupId + ",";
            for (Long id : getChildGroup(mGroupId)) {
                ids += id + ",";
            }
            if (!ids.isEmpty()) {
                ids = ids.substring(0, ids.length() - 1); //removes the last ,
            }
            whereQuery += " AND (person_has_groups."+ PersonHasGroupsDao.Properties.Group_id.columnName +" IN (" + ids + "))"; // get all persons which are in current groupid
        }else{
            // With showAllPersons the list holds every group of the current convention instead.
            String ids= "";
            for (Long id : getAllGroupIdsFromCurrentConvention()) {
                ids += id + ",";
            }
            if (!ids.isEmpty()) {
                ids = ids.substring(0, ids.length() - 1); //removes the last ,
            }
            whereQuery += " AND (person_has_groups."+ PersonHasGroupsDao.Properties.Group_id.columnName +" IN (" + ids + "))"; // get all persons which are in current groupid
        }

        List<PersonFilterHelper.FilterData> generalFilterList = new ArrayList<>();
        String tagList = "";

        // GENERAL filters become OR'ed conditions below; every other filter type is treated as a
        // tag, and its id is collected into a comma list.
        for (PersonFilterHelper.FilterData lFilterData : filterDataList) {
            if(lFilterData.getType().equals(PersonFilterHelper.eType.GENERAL)){
                generalFilterList.add(lFilterData);
            }else{
                tagList+= lFilterData.getId()+",";
            }
        }

        boolean filterAddedForCheckin = false;

        if (generalFilterList.size() > 0) {
            whereQuery += " AND (";

            for (int i = 0; i < generalFilterList.size(); i++) {

                if (i > 0) {
                    whereQuery += " OR ";
                }

                // A general filter is recognized by comparing its name with the localized label
                // text, not by an id.
                if (generalFilterList.get(i).getName().equals(L.get(LKey.PERSONS_LBL_FAVORITES))) {
                    whereQuery += "person." + PersonDao.Properties.Favorite.columnName + " =1 ";
                }

                if (generalFilterList.get(i).getName().equals(L.get(LKey.PERSONS_LBL_CHAT))) {
                    whereQuery += "convention_profile." + ConventionProfileDao.Properties.Chat_allowed.columnName + " ='yes' ";
                }

                // Mail here means a stored address that is not NULL, empty or the text 'null';
                // getFilteredPersonList tests the profile's Email_allowed flag instead.
                if (generalFilterList.get(i).getName().equals(L.get(LKey.PERSONS_LBL_MAIL))) {
                    whereQuery += "(person." + PersonDao.Properties.Email.columnName + " IS NOT NULL";
                    whereQuery += " AND person." + PersonDao.Properties.Email.columnName + " != ''";
                    whereQuery += " AND person." + PersonDao.Properties.Email.columnName + " != 'null')";
                }

                // Besides its SQL condition, this filter turns on the same-day check applied while
                // the rows are read.
                if (generalFilterList.get(i).getName().equals(L.get(LKey.PERSONS_LBL_CHECKED_IN))) {
                    filterAddedForCheckin = true;
                    whereQuery += ConventionProfileDao.Properties.CheckinUnixTS.columnName +" IS NOT NULL";
                }

            }


            whereQuery += ")";
        }

        if (tagList.length() > 0) {
            // Tag filters let a person through with any one of the chosen own tags; for example,
            // ids 4 and 6 give "IN (4,6)". getFilteredPersonList requires all of them instead.
            tagList = tagList.substring(0, tagList.length() - 1);
            whereQuery += " AND (";
            whereQuery += "PERSON_HAS_TAGS."+ PersonHasTagsDao.Properties.Tag_id.columnName +" IN (" + tagList + ")";
            whereQuery += " AND PERSON_HAS_TAGS."+ PersonHasTagsDao.Properties.Tag_type.columnName +"= 'ownTag'"; // only own tags
            whereQuery += ")";

        }

        // There is one argument per ? in the search clause appended below; all but the tag type
        // (the 2nd) get the same "%filter%" pattern. Adding or removing a placeholder there means changing this
        // count.
        String[] selectionArgs = new String[5];
        // An empty filter gives "%%", which LIKE matches against any non-NULL text, so the search
        // then narrows nothing beyond the other conditions.
        for (int i = 0; i < 5; i++) {
            selectionArgs[i] = "%"+pFilter+"%";
        }
        selectionArgs[1] = "ownTag";


        // Tag names match only for own tags; the whole OR group is AND'ed with the scope and
        // filters above.
        whereQuery+= "AND (("+ TagDao.Properties.Name.columnName +" LIKE ? AND "+ PersonHasTagsDao.Properties.Tag_type.columnName +"=?)";
        // First and last name are joined with a space, so "Ann Smi" matches a person named Ann
        // Smith. If either part is NULL, the joined value is NULL and does not match.
        whereQuery+= " OR "+ PersonDao.Properties.Firstname.columnName
                + " || ' ' || "+ PersonDao.Properties.Lastname.columnName
                +" LIKE ?";
        whereQuery+= " OR "+ PersonMetaFieldsDao.Properties.DataValue.columnName + " LIKE ? ";
        whereQuery+= " OR "+ PersonDao.Properties.Title.columnName+" LIKE ?) ";

        // Grouping by id collapses the joined rows to one per person.
        whereQuery+=" GROUP BY person."+ PersonDao.Properties.ID.columnName;

        whereQuery+= " ORDER BY person."+ PersonDao.Properties.ComperatorLastname.columnName +" ASC, person."+ PersonDao.Properties.ComperatorFirstname.columnName +" ASC";

        List<Person> personList = new ArrayList<>();
        Cursor cursor = null;

        try {
            DaoSession lDaoSession = DatabaseController.mDaoSession;
            Database lDb = lDaoSession.getDatabase();
            cursor = lDb.rawQuery(whereQuery, selectionArgs);



            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        PersonDao lPersonDao = lDaoSession.getPersonDao();
                        // The id in column 0 is loaded as a full entity; rows whose id loads
                        // nothing are skipped by the null check below.
                        Person lPerson = lPersonDao.load(String.valueOf(cursor.getString(0)));

                        if(lPerson != null){
                            // The same-day check runs only when the checked-in filter is chosen
                            // and the current convention uses daily check-in; otherwise every
                            // loaded person is kept.
                            if(filterAddedForCheckin && mGlobalPrefs.getDailyCheckin(mGlobalPrefs.getCurrentConventionString())){
                                // The profile is looked up by person and current convention id,
                                // because the SQL condition tested CheckinUnixTS on whichever
                                // profile rows the join produced.
                                ConventionProfile lConProfile = DatabaseController.getDaoSession().getConventionProfileDao().queryBuilder()
                                        .where(ConventionProfileDao.Properties.Person_id.eq(cursor.getString(0)), ConventionProfileDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionLong())).unique();
                                // checked in only in another convention: left out
                                if (lConProfile == null || lConProfile.getCheckinUnixTS() == null) {
                                    // Inside a do-while, continue jumps to the moveToNext
                                    // condition, so the cursor still advances to the next row.
                                    continue;
                                }

                                Calendar checkin = Format.createCalendarInstance();
                                Calendar now = Format.createCalendarInstance();
                                checkin.setTimeInMillis(lConProfile.getCheckinUnixTS());

                                // A check-in counts only if it falls on the same calendar day as
                                // now, both taken from Format.createCalendarInstance(). For
                                // example, a check-in late yesterday is dropped even if it is less
                                // than 24 hours old.
                                if(checkin.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                                        checkin.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                                        checkin.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){
                                    personList.add(lPerson);
                                }
                            }else {
                                personList.add(lPerson);
                            }


                        }

                    } while(cursor.moveToNext());
                }
            }

        } catch (Exception e) {
            // on failure the persons collected so far are returned
        } finally {
            // The cursor is closed whether the loop finished or threw.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return personList;
    }

    /**
     * Persons linked to the event as speakers whose first name is neither NULL nor empty, sorted
     * by last name; the list is not limited by group, convention or deletion.
     */
    public List<Person> getSpeakerForEvent(long pEventId) {

        DaoSession lDaoSession = mDaoSession;
        PersonDao lPersonDao = lDaoSession.getPersonDao();
        QueryBuilder qb = lPersonDao.queryBuilder();

        qb.join(EventsHaveSpeakers.class, EventsHaveSpeakersDao.Properties.Speaker_id)
                .where(EventsHaveSpeakersDao.Properties.Event_id.eq(pEventId));
        qb.where(PersonDao.Properties.Firstname.isNotNull(), PersonDao.Properties.Firstname.notEq(""));
        qb.orderAsc(PersonDao.Properties.Lastname);

        return qb.list();
    }

    public List<Person> getPersonsForExhibitor(Long pExhibitorId) {
        DaoSession lDaoSession = mDaoSession;
        PersonDao lPersonDao = lDaoSession.getPersonDao();
        QueryBuilder lQueryBuilder = lPersonDao.queryBuilder();

        // The exhibitor id is compared as text through String.valueOf, so a null id becomes the
        // text "null"; the list is not limited to the current convention.
        lQueryBuilder.join(ConventionProfile.class, ConventionProfileDao.Properties.Person_id)
        .where(ConventionProfileDao.Properties.Exhibitor_id.eq(String.valueOf(pExhibitorId)));

        lQueryBuilder.orderAsc(PersonDao.Properties.Lastname);
        return lQueryBuilder.list();
    }

    /**
     * Lists persons of the group scope in the current convention, highest matchmaking count first,
     * with ties sorted by comparator last and first name; fav keeps only favorites.
     */
    public List<Person> getBestMatchPersonList(boolean fav) {
        List<Long> lChildGroups; //Multiple Groups possible -type Person
        // With showAllPersons the IN list holds every group of the current convention, and the
        // group ? below still binds mGroupId, which is then -1.
        if(!showAllPersons) {
             lChildGroups = getChildGroup(mGroupId);
        }else{
             lChildGroups = getAllGroupIdsFromCurrentConvention();
        }

        StringBuilder  sb = new StringBuilder();
        String childGroups = "";
        String query = "";
        // A 0 placeholder keeps the IN list non-empty; for example, no child groups gives "IN
        // (0)".
        if(lChildGroups.size() == 0 ) {
            lChildGroups.add(0L);
        }
        for(int i = 0; i < lChildGroups.size(); i++){
            sb.append(lChildGroups.get(i));
            if (i< lChildGroups.size()-1) {
                sb.append(",");
            }
        }

        childGroups = sb.toString();

        query+= " SELECT * FROM person ";
        query+= "LEFT OUTER JOIN person_has_groups ON person."+ PersonDao.Properties.ID.columnName +" = person_has_groups."+ PersonHasGroupsDao.Properties.Person_id.columnName +" ";
        query+= "LEFT OUTER JOIN convention_profile "
                + "ON person."+ PersonDao.Properties.ID.columnName +" = convention_profile."+ ConventionProfileDao.Properties.Person_id.columnName +" "
                + "WHERE convention_profile."+ ConventionProfileDao.Properties.Convention_id.columnName +" =? "
                + "AND ("+ PersonHasGroupsDao.Properties.Group_id.columnName +" =? OR "+ PersonHasGroupsDao.Properties.Group_id.columnName +" IN (" + childGroups + "))";
        if (fav) {
            query+= " AND "+ PersonDao.Properties.Favorite.columnName +" = 1";
        }
        // Grouping by the profile's person id leaves one row per person despite several group
        // rows.
        query+= " GROUP BY convention_profile."+ ConventionProfileDao.Properties.Person_id.columnName;
        query+= " ORDER BY "+ ConventionProfileDao.Properties.Matchmaking.columnName +" DESC, "+ PersonDao.Properties.ComperatorLastname.columnName +" ASC, "+ PersonDao.Properties.ComperatorFirstname.columnName +" ASC";

        // Binds the convention id to the first ? and mGroupId to the group ?, matching their order
        // in the query.
        String[] selectionArgs = {mGlobalPrefs.getCurrentConventionString(), String.valueOf(mGroupId)};

        Database lDb = mDaoSession.getDatabase();

        Cursor lCursor = lDb.rawQuery(query, selectionArgs);
        List<Person> lPersonList = new ArrayList<>();

        if (lCursor.moveToFirst()) {
            lPersonList.clear();
            do {
                // Builds new Person objects from fixed column positions of the SELECT * row
                // instead of loading them through PersonDao, so only the fields set here are
                // filled, and the positions depend on the person table's column order.
                Person lPerson = new Person();
                lPerson.setID(lCursor.getString(0));
                lPerson.setTitle(lCursor.getString(1));
                lPerson.setFirstname(lCursor.getString(2));
                lPerson.setLastname(lCursor.getString(3));
                lPerson.setComperatorFirstname(lCursor.getString(4));
                lPerson.setComperatorLastname(lCursor.getString(5));
                lPerson.setFotoPath(lCursor.getString(6));
                lPerson.setThumbnailPath(lCursor.getString(7));
                lPerson.setEmail(lCursor.getString(8));
                lPerson.setDeleted(lCursor.getString(13));
                // Favorite is true only when column 15 holds the text "1".
                lPerson.setFavorite("1".equals(lCursor.getString(15)));
                lPersonList.add(lPerson);
            } while (lCursor.moveToNext());
        }
        lCursor.close();
        return lPersonList;
    }

    /**
     * Lists checked-in persons of mGroupId and its child groups with visible profiles in the
     * current convention, latest check-in first; it uses getChildGroup even when showAllPersons is
     * set.
     */
    private List<Person> getCheckinPersonList(boolean fav) {

        List<Long> lChildGroups = getChildGroup(mGroupId);
        StringBuilder  sb = new StringBuilder();
        String childGroups = "";
        String query = "";
        // A 0 placeholder keeps the IN list non-empty, as in getBestMatchPersonList.
        if(lChildGroups.size() == 0 ) {
            lChildGroups.add(0L);
        }
        for(int i = 0; i < lChildGroups.size(); i++){
            sb.append(lChildGroups.get(i));
            if (i< lChildGroups.size()-1) {
                sb.append(",");
            }
        }

        childGroups = sb.toString();

        query+= " SELECT * FROM person ";
        query+= "LEFT OUTER JOIN person_has_groups ON person."+ PersonDao.Properties.ID.columnName +" = person_has_groups."+ PersonHasGroupsDao.Properties.Person_id.columnName +" ";
        query+= "LEFT OUTER JOIN convention_profile "
                + "ON person."+ PersonDao.Properties.ID.columnName +" = convention_profile."+ ConventionProfileDao.Properties.Person_id.columnName +" "
                + "WHERE ("+ PersonHasGroupsDao.Properties.Group_id.columnName +" =? OR "+ PersonHasGroupsDao.Properties.Group_id.columnName +" IN (" + childGroups + "))"
                + " AND "+ ConventionProfileDao.Properties.CheckinUnixTS.columnName +" IS NOT NULL "
                + " AND "+ ConventionProfileDao.Properties.Convention_id.columnName +" =?"
                + " AND "+ ConventionProfileDao.Properties.Visible.columnName +"='yes'";
        if (fav) {
            query+= " AND "+ PersonDao.Properties.Favorite.columnName +" = 1 ";
        }
        query+= " GROUP BY convention_profile."+ ConventionProfileDao.Properties.Person_id.columnName;
        query+= " ORDER BY "+ ConventionProfileDao.Properties.CheckinUnixTS.columnName +" DESC";

        // mGroupId binds the group ? and the convention id the later convention ?, in query order.
        String[] selectionArgs = {String.valueOf(mGroupId), mGlobalPrefs.getCurrentConventionString()};

        Database lDb = mDaoSession.getDatabase();

        Cursor lCursor = lDb.rawQuery(query, selectionArgs);
        List<Person> lPersonList = new ArrayList<>();

        if (lCursor.moveToFirst()) {
            lPersonList.clear();
            do {
                // With daily check-in, column 27 of the row is read as the check-in time in
                // milliseconds and parsed with Long.parseLong, and only check-ins on today's
                // calendar day are kept.
                if(mGlobalPrefs.getDailyCheckin(mGlobalPrefs.getCurrentConventionString())){
                    Calendar checkin = Format.createCalendarInstance();
                    Calendar now = Format.createCalendarInstance();
                    checkin.setTimeInMillis(Long.parseLong(lCursor.getString(27)));

                    if(checkin.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                            checkin.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                            checkin.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){
                        DaoSession lDaoSession = mDaoSession;
                        PersonDao lPersonDao = lDaoSession.getPersonDao();
                        Person lPerson = lPersonDao.load(lCursor.getString(0));
                        lPersonList.add(lPerson);
                    }
                }else {
                    // Without daily check-in, every checked-in person in the result is loaded by
                    // id and kept.
                    DaoSession lDaoSession = mDaoSession;
                    PersonDao lPersonDao = lDaoSession.getPersonDao();
                    Person lPerson = lPersonDao.load(lCursor.getString(0));
                    lPersonList.add(lPerson);
                }

            } while (lCursor.moveToNext());
        }

        if (lCursor != null && !lCursor.isClosed()) {
            lCursor.close();
        }

        return lPersonList;
    }

    /**
     * Returns the group scope's persons sorted by the given mode; FAVORITE and BESTMATCH build
     * their own queries instead of using the joins prepared here.
     */
    public List<Person> getPersonlistOrderBy(Order pOrder) {
        QueryBuilder<Person> qb = mPersonDao.queryBuilder();

        // A specific group joins group rows for mGroupId or its children only, with no convention
        // or deletion filter; the all-groups branch also requires a profile in the current
        // convention and a person that is not deleted.
        if (!showAllPersons) {

            qb.join(PersonHasGroups.class, PersonHasGroupsDao.Properties.Person_id).whereOr(
                    PersonHasGroupsDao.Properties.Group_id.eq(mGroupId),
                    PersonHasGroupsDao.Properties.Group_id.in(getChildGroup(mGroupId))
            );
            qb.distinct();
        } else {

            qb.join(PersonHasGroups.class, PersonHasGroupsDao.Properties.Person_id)
                    .where(PersonHasGroupsDao.Properties.Group_id.in(getAllGroupIdsFromCurrentConvention()));

            Join lPersonToConventionsJoin = qb.join(ConventionProfile.class, ConventionProfileDao.Properties.Person_id);
            lPersonToConventionsJoin.where(ConventionProfileDao.Properties.Convention_id.eq(GlobalPreferences.getInstance().getCurrentConventionString()));

            qb.where(PersonDao.Properties.Deleted.eq("no"));

            qb.distinct();
        }

        // A null order throws here.
        switch (pOrder) {
            case LASTNAME:
                qb.orderAsc(PersonDao.Properties.ComperatorLastname, PersonDao.Properties.ComperatorFirstname);
                return qb.list();
            case COMPANY:
                // The first key is 0 or 1, so persons with a NULL or empty company sort after
                // those with one. The rest sort case-insensitively by company and then by name,
                // for example "acme", "Beta", then the empty ones.
                qb.orderRaw(
                        PersonDao.Properties.Company.columnName +" IS NULL OR "+ PersonDao.Properties.Company.columnName +" = '', " +
                                "lower("+ PersonDao.Properties.Company.columnName +"),"+
                                PersonDao.Properties.ComperatorLastname.columnName +","+
                                PersonDao.Properties.ComperatorFirstname.columnName
                );
                return qb.list();
            case FAVORITE:
                // Favorites start a new builder, so the joins and filters built above are dropped
                // and only the favorite flag and group scope apply, sorted by name.
                qb = mPersonDao.queryBuilder();
                qb.where(PersonDao.Properties.Favorite.eq(true));
                if (!showAllPersons) {
                    qb.join(PersonHasGroups.class, PersonHasGroupsDao.Properties.Person_id).whereOr(
                            PersonHasGroupsDao.Properties.Group_id.eq(mGroupId),
                            PersonHasGroupsDao.Properties.Group_id.in(getChildGroup(mGroupId))
                    );
                }else{
                    qb.join(PersonHasGroups.class, PersonHasGroupsDao.Properties.Person_id)
                    .where(PersonHasGroupsDao.Properties.Group_id.in(getAllGroupIdsFromCurrentConvention()));
                }
                qb.distinct();
                qb.orderAsc(PersonDao.Properties.ComperatorLastname, PersonDao.Properties.ComperatorFirstname);
                return qb.list();
            case BESTMATCH:
            // Best match ignores the builder and returns the raw-SQL list without a favorite
            // restriction.
            return getBestMatchPersonList(false);
        }
        return null;
    }

    /**
     * Returns the stored sync timestamp text for the convention, or an empty string unless exactly
     * one row exists for it.
     */
    public String getTimestampOfLastSyncPersonList(Long pConId) {

        boolean timestampExists = false;

        if (mDaoSession.getPersonListSyncDao().queryBuilder().where(PersonListSyncDao.Properties.ConventionId.eq(pConId)).count() == 1) {
            Log.d(TAG, "Timestamp exists for convention " + pConId.toString());
            timestampExists = true;
        }

        if (timestampExists) {
            return mDaoSession.getPersonListSyncDao().queryBuilder().where(PersonListSyncDao.Properties.ConventionId.eq(pConId)).unique().getTimestamp();
        } else {
            return "";
        }
    }

    /**
     * Stores the convention's person-list sync timestamp, replacing its existing row.
     */
    public void insertOrUpdateTimestampOfPersonListSync(Long pConId, String pPersonListSyncTimestamp) {
        boolean timestampExists = false;
        Long timestamp = null;
        try {
            // A value that does not parse as a long is replaced by the current time in
            // milliseconds; for example, "12345" is stored as "12345" and "abc" as the current
            // time.
            timestamp = Long.parseLong(pPersonListSyncTimestamp);
        } catch (Exception e) {
            timestamp = System.currentTimeMillis();
        }

        if (mDaoSession.getPersonListSyncDao().queryBuilder().where(PersonListSyncDao.Properties.ConventionId.eq(pConId)).count() == 1) {
            Log.d(TAG, "Timestamp exists for convention " + pConId.toString());
            timestampExists = true;
        }

        // The old row is deleted only when exactly one exists; with two or more, none is deleted
        // before the insert.
        if (timestampExists) {
            mDaoSession.getPersonListSyncDao().queryBuilder().where(PersonListSyncDao.Properties.ConventionId.eq(pConId)).buildDelete().executeDeleteWithoutDetachingEntities();
        }

        Log.d(TAG, "insert Timestamp " + timestamp + " for convention " + pConId.toString());
        mDaoSession.getPersonListSyncDao().insert(new PersonListSync(String.valueOf(timestamp), pConId));
    }

    /**
     * Removes the sync timestamps of every convention, not just the current one.
     */
    public void deleteTimestamps() {
        Log.d(TAG, "delete Timestamps");
        mDaoSession.getPersonListSyncDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * True only when exactly one timestamp row exists for the convention; a null id gives false
     * without a query.
     */
    public boolean conventionTimestampExists(Long pConventionId) {
        if(pConventionId == null){
            return false;
        }else{
            return (mDaoSession.getPersonListSyncDao().queryBuilder().where(PersonListSyncDao.Properties.ConventionId.eq(pConventionId)).count() == 1);
        }

    }

    /**
     * Lists persons of the group scope that pass every chosen tag filter and at least one chosen
     * general filter, with no text search, sorted by comparator last and first name.
     */
    public List<Person> getFilteredPersonList(List<PersonFilterHelper.FilterData> filterDataList) {

        String whereQuery = "SELECT person."+ PersonDao.Properties.ID.columnName +" FROM person INNER JOIN person_has_groups "
                + "ON person."+ PersonDao.Properties.ID.columnName +" = person_has_groups."+ PersonHasGroupsDao.Properties.Person_id.columnName +" "
                + "LEFT OUTER JOIN convention_profile "
                + "ON person."+ PersonDao.Properties.ID.columnName +" = convention_profile."+ ConventionProfileDao.Properties.Person_id.columnName ;

        whereQuery += " WHERE (convention_profile."+ ConventionProfileDao.Properties.BelongsToConvention.columnName +"=1"; // filter for person is in current convention
        whereQuery += " AND person."+ PersonDao.Properties.Deleted.columnName +"='no'";
        whereQuery += " AND convention_profile."+ ConventionProfileDao.Properties.Visible.columnName +"='yes'";
        whereQuery += " )";

        if (!showAllPersons) {
            String ids = mGroupId + ",";
            for (Long id : getChildGroup(mGroupId)) {
                ids += id + ",";
            }
            if (!ids.isEmpty()) {
                ids = ids.substring(0, ids.length() - 1); //removes the last ,
            }
            whereQuery += " AND (person_has_groups."+ PersonHasGroupsDao.Properties.Group_id.columnName +" IN (" + ids + "))"; // get all persons which are in current groupid
        }else{
            String ids= "";
            for (Long id : getAllGroupIdsFromCurrentConvention()) {
                ids += id + ",";
            }
            if (!ids.isEmpty()) {
                ids = ids.substring(0, ids.length() - 1); //removes the last ,
            }
            whereQuery += " AND (person_has_groups."+ PersonHasGroupsDao.Properties.Group_id.columnName +" IN (" + ids + "))"; // get all persons which are in current groupid
        }

        List<PersonFilterHelper.FilterData> generalFilterList = new ArrayList<>();
        // Tag filter ids are collected as objects here and used as numbers in the INTERSECT
        // subqueries below.
        List tagList = new ArrayList<>(); //get all the tags for filterList

        for (PersonFilterHelper.FilterData lFilterData : filterDataList) {
            if(lFilterData.getType().equals(PersonFilterHelper.eType.GENERAL)){
                generalFilterList.add(lFilterData);
            }else{
                tagList.add(lFilterData.getId());
            }
        }

        boolean filterAddedForCheckin = false;

        if (generalFilterList.size() > 0) {
            whereQuery += " AND (";

            for (int i = 0; i < generalFilterList.size(); i++) {

                if (i > 0) {
                    whereQuery += " OR ";
                }

                if (generalFilterList.get(i).getName().equals(L.get(LKey.PERSONS_LBL_FAVORITES))) {
                    whereQuery += "person." + PersonDao.Properties.Favorite.columnName + " =1 ";
                }

                if (generalFilterList.get(i).getName().equals(L.get(LKey.PERSONS_LBL_CHAT))) {
                    whereQuery += "convention_profile." + ConventionProfileDao.Properties.Chat_allowed.columnName + " ='yes' ";
                }

                if (generalFilterList.get(i).getName().equals(L.get(LKey.PERSONS_LBL_MAIL))) {
                    // Mail here tests the profile's Email_allowed flag, not a stored address.
                    whereQuery += "convention_profile." + ConventionProfileDao.Properties.Email_allowed.columnName + " ='yes' ";
                }

                if (generalFilterList.get(i).getName().equals(L.get(LKey.PERSONS_LBL_CHECKED_IN))) {
                    // As in getPersonListSearch, this also turns on the same-day check while
                    // reading rows.
                    filterAddedForCheckin = true;
                    whereQuery += ConventionProfileDao.Properties.CheckinUnixTS.columnName +" IS NOT NULL";
                }

            }


            whereQuery += ")";
        }

        String tagsIds = "";
        if (tagList.size() > 0) {
            // Each chosen tag adds a subquery of person ids holding it as an own tag, and
            // INTERSECT keeps only ids present in all of them. For example, tags 4 and 6 admit
            // only persons holding both.
            for(int i = 0; i < tagList.size(); i++) {
                // Each non-general filter id is cast to Long, so any other type throws here,
                // outside the try block.
                long tagId = (Long) tagList.get(i);

                if (i != 0) {
                    tagsIds += " INTERSECT ";
                }

                tagsIds += " SELECT "+ PersonHasTagsDao.Properties.Person_id.columnName +" FROM PERSON_HAS_TAGS";
                tagsIds += " WHERE (PERSON_HAS_TAGS."+ PersonHasTagsDao.Properties.Tag_id.columnName +" = "+ tagId;
                tagsIds += " AND PERSON_HAS_TAGS."+ PersonHasTagsDao.Properties.Tag_type.columnName +"= 'ownTag')";
            }
        }


        // With no tag filters, the IN subquery is left out entirely.
        if(!tagsIds.isEmpty()){
            whereQuery += " AND person."+ PersonDao.Properties.ID.columnName +" IN("
                    + tagsIds
                    + ")";
        }

        whereQuery+=" GROUP BY person."+ PersonDao.Properties.ID.columnName;
        whereQuery+= " ORDER BY person."+ PersonDao.Properties.ComperatorLastname.columnName +" ASC, person."+ PersonDao.Properties.ComperatorFirstname.columnName +" ASC";

        // Every value is written into the SQL text, so no arguments are bound.
        String[] selectionArgs = new String[0];

        List<Person> personList = new ArrayList<>();
        Cursor cursor = null;

        try {
            Database lDb = DatabaseController.getDaoSession().getDatabase();
            cursor = lDb.rawQuery(whereQuery, selectionArgs);



            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Person lPerson = DatabaseController.getDaoSession().getPersonDao().load(cursor.getString(0));

                        if(lPerson != null){
                            // Applies the same same-day check as getPersonListSearch, including
                            // the continue that advances the cursor.
                            if(filterAddedForCheckin && mGlobalPrefs.getDailyCheckin(mGlobalPrefs.getCurrentConventionString())){
                                ConventionProfile lConProfile = DatabaseController.getDaoSession().getConventionProfileDao().queryBuilder()
                                        .where(ConventionProfileDao.Properties.Person_id.eq(cursor.getString(0)), ConventionProfileDao.Properties.Convention_id.eq(mGlobalPrefs.getCurrentConventionLong())).unique();
                                // checked in only in another convention: left out
                                if (lConProfile == null || lConProfile.getCheckinUnixTS() == null) {
                                    continue;
                                }

                                Calendar checkin = Format.createCalendarInstance();
                                Calendar now = Format.createCalendarInstance();
                                checkin.setTimeInMillis(lConProfile.getCheckinUnixTS());

                                if(checkin.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                                        checkin.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                                        checkin.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){
                                    personList.add(lPerson);
                                }
                            }else {
                                personList.add(lPerson);
                            }


                        }

                    } while(cursor.moveToNext());
                }
            }

        } catch (Exception e) {
            // on failure the persons collected so far are returned
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return personList;
    }

    /**
     * Adds the sort for the given mode to an existing builder and returns that builder;
     * getPersonsWithTag is the caller here.
     */
    private QueryBuilder<Person> orderBy(QueryBuilder<Person> pQueryBuilder, Order pOrder) {

        switch (pOrder) {
            case LASTNAME:
                pQueryBuilder.orderAsc(PersonDao.Properties.ComperatorLastname, PersonDao.Properties.ComperatorFirstname);
                break;
            case COMPANY:
                pQueryBuilder.orderRaw(
                        PersonDao.Properties.Company.columnName +" IS NULL OR "+ PersonDao.Properties.Company.columnName +" = '', " +
                        "lower("+ PersonDao.Properties.Company.columnName +"),"+
                        PersonDao.Properties.ComperatorLastname.columnName +","+
                        PersonDao.Properties.ComperatorFirstname.columnName
                );
                break;
            // FAVORITE also narrows the builder to favorites, not only its order.
            case FAVORITE:
                pQueryBuilder.where(PersonDao.Properties.Favorite.eq(true));
                pQueryBuilder.orderAsc(PersonDao.Properties.ComperatorLastname, PersonDao.Properties.ComperatorFirstname);
                break;
            case BESTMATCH:
                // BESTMATCH adds a join to ConventionProfile so that the raw order can name its
                // Matchmaking column; the name-only order runs if join returns null.
                if(pQueryBuilder.join(ConventionProfile.class, ConventionProfileDao.Properties.Person_id) != null){
                    pQueryBuilder.orderRaw(
                            ConventionProfileDao.Properties.Matchmaking.columnName +" DESC, "+
                                       PersonDao.Properties.ComperatorLastname.columnName +" ASC, "+
                                       PersonDao.Properties.ComperatorFirstname.columnName +" ASC "
                    );
                }else {
                    pQueryBuilder.orderAsc(PersonDao.Properties.ComperatorLastname, PersonDao.Properties.ComperatorFirstname);
                }
                break;
            default:
                pQueryBuilder.orderAsc(PersonDao.Properties.ComperatorLastname, PersonDao.Properties.ComperatorFirstname);
        }

        return pQueryBuilder;
    }

    /**
     * Ids of persons marked as favorite whose change is still flagged for sync, read as text from
     * column 0.
     */
    public List<String> getAddedPersonFavs(){
        String[] args = new String[]{"1", "1"}; // 1 = Favorite=true; 1 = NeedSync=true
        List<String> addedPersonFavs = new ArrayList<>();

        String query = "SELECT "+  PersonDao.Properties.ID.columnName +" FROM person WHERE "+  PersonDao.Properties.Favorite.columnName +" =? AND "+  PersonDao.Properties.NeedSync.columnName +" =?";

        Database lDb = mDaoSession.getDatabase();
        Cursor cursor = lDb.rawQuery(query, args);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    addedPersonFavs.add(cursor.getString(0));
                } while(cursor.moveToNext());
            }

        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return addedPersonFavs;
    }

    /**
     * Ids of persons no longer marked as favorite whose change is still flagged for sync.
     */
    public List<String> getRemovedPersonFavs() {
        String[] args = new String[]{"0", "1"}; // 0 = Favorite=false; 1 = NeedSync=true
        List<String> removedPersonFavs = new ArrayList<>();

        String query = "SELECT "+  PersonDao.Properties.ID.columnName +" FROM person WHERE "+  PersonDao.Properties.Favorite.columnName +" =? AND "+  PersonDao.Properties.NeedSync.columnName +" =?";

        Database lDb = mDaoSession.getDatabase();
        Cursor cursor = lDb.rawQuery(query, args);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    removedPersonFavs.add(cursor.getString(0));
                } while(cursor.moveToNext());
            }

        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return removedPersonFavs;
    }

    /**
     * Makes the given ids the complete set of favorites: every person is cleared first, then each
     * found id is marked as favorite with no pending sync. Ids without a person are skipped, and a
     * null or empty list leaves no favorites.
     */
    public void updateMyPersonFavs(List<String> pPersonIds) {
        // Clearing also resets every NeedSync flag, so getAddedPersonFavs and getRemovedPersonFavs
        // return nothing afterwards until NeedSync is set again.
        resetMyPersonFavs();

        if(pPersonIds != null && !pPersonIds.isEmpty()) {

            List<Person> lPersonList = new ArrayList<>();

            for (String lPersonId : pPersonIds) {
                Person lPerson = mPersonDao.queryBuilder().where(PersonDao.Properties.ID.eq(lPersonId)).unique();
                if(lPerson != null){
                    lPerson.setNeedSync(false);
                    lPerson.setFavorite(true);
                    lPersonList.add(lPerson);
                }

            }
            if (!lPersonList.isEmpty()) {
                // All changed persons are written in one transaction.
                mPersonDao.updateInTx(lPersonList);
            }
        }

    }

    /**
     * Sets Favorite and NeedSync to 0 on every person row, with no WHERE clause.
     */
    public void resetMyPersonFavs() {
        String query = "UPDATE person SET " + PersonDao.Properties.Favorite.columnName +"=?,"+ PersonDao.Properties.NeedSync.columnName +"=?";

        Database lDb = mDaoSession.getDatabase();
        Cursor cursor = lDb.rawQuery(query, new String[]{"0", "0"});

        // stepping the cursor runs the update statement
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                } while(cursor.moveToNext());
            }

        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }


}
