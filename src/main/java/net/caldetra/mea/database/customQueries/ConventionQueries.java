/*
 * Answers convention-level questions against the local greenDAO database: which conventions the
 * current user may see, their time zones, ids and sync state, and per-convention profile settings.
 * Visibility queries combine the visible and community flags, the global flag, the currently
 * selected convention from GlobalPreferences and the user's groups (including ancestor groups)
 * inherited from BaseQueries. Deletion walks every DAO in the session, removes the rows tied to
 * each convention id and then resets that convention's sync flags and versions in
 * GlobalPreferences. One shared instance is handed out by getInstance.
 */
package net.caldetra.mea.database.customQueries;

import android.database.Cursor;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.ConventionDao;
import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;
import net.caldetra.mea.util.Log;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class ConventionQueries extends BaseQueries
{
    private static ConventionQueries sInstance;
    /**
     * The session and DAOs are read once when the single instance is built.
     */
    protected DaoSession mDaoSession = DatabaseController.getDaoSession();
    protected ConventionDao mConventionDao = mDaoSession.getConventionDao();
    protected ConventionProfileDao mConventionProfileDao = mDaoSession.getConventionProfileDao();

    /**
     * Creates the instance on the first call and returns that same one afterwards; the private
     * constructor leaves this as the only way to get one.
     */
    public static ConventionQueries getInstance()
    {
        if( sInstance == null )
        {
            sInstance = new ConventionQueries();
        }
        return sInstance;
    }

    private ConventionQueries()
    {
    }


    /**
     * True only if a convention with this id exists, is marked visible "yes" and is open to the
     * user: either it has no user group, or its group is one of the user's groups or their
     * ancestors. With no profile stored, only conventions without a group count.
     */
    public boolean hasConventionAccess( long pConventionId )
    {
        boolean hAccess = false;
        QueryBuilder< Convention > lBuilder = mConventionDao.queryBuilder();
        Profile lProfile = UserPreferences.INSTANCE.getProfile();
        lBuilder.where( ConventionDao.Properties.Id.eq( pConventionId ) );
        lBuilder.where( ConventionDao.Properties.Visibile.eq( "yes" ) );
        if( lProfile != null )
        {
            List< Long > lGroups = new ArrayList<>();
            lGroups.addAll( getUserGroupsLong() );

            // whereOr builds one OR condition that is ANDed with the earlier conditions, so a
            // convention passes if its group matches or it has none.
            lBuilder.whereOr( ConventionDao.Properties.UserGroup_id.in( lGroups ), ConventionDao.Properties.UserGroup_id.isNull() );
        }
        else
        {
            lBuilder.where( ConventionDao.Properties.UserGroup_id.isNull() );
        }
        if( lBuilder.list().size() > 0 )
        {
            hAccess = true;
        }

        return hAccess;
    }

    /**
     * A null id falls back to the device's default time zone id. A non-null id is expected to
     * match a stored convention, since the result of unique() is used directly.
     */
    public String getConventionTimezone(@Nullable Long conventionID) {
        if (conventionID == null) {
            return TimeZone.getDefault().getID();
        }

        return mConventionDao.queryBuilder().where(ConventionDao.Properties.Id.eq(conventionID)).unique().getTimezone();
    }

    public String getConventionTimezone() {
        return getConventionTimezone(GlobalPreferences.getInstance().getCurrentConventionLong());
    }

    /**
     * Reads only the id column with raw SQL on the convention table and closes the cursor once
     * read; an empty table gives an empty list.
     */
    public List< Long > getAllConventionIds()
    {
        List< Long > lIdList = new ArrayList<>();
        String lQuery = "SELECT " + ConventionDao.Properties.Id.columnName + " FROM convention";
        Cursor lCursor = mDaoSession.getDatabase().rawQuery( lQuery, null );
        if( lCursor != null && !lCursor.isClosed() )
        {
            if( lCursor.moveToFirst() )
            {
                do
                {
                    lIdList.add( lCursor.getLong( 0 ) );
                }
                while( lCursor.moveToNext() );
            }
            if( !lCursor.isClosed() )
            {
                lCursor.close();
            }
        }
        return lIdList;
    }

    /**
     * Same id scan as getAllConventionIds, keeping only conventions whose sync flag in
     * GlobalPreferences, keyed by the id as a string, is set.
     */
    public List< Long > getAllSyncConventions()
    {
        List< Long > lIdList = new ArrayList<>();
        String lQuery = "SELECT " + ConventionDao.Properties.Id.columnName + " FROM convention";
        Cursor lCursor = mDaoSession.getDatabase().rawQuery( lQuery, null );
        if( lCursor != null && !lCursor.isClosed() )
        {
            if( lCursor.moveToFirst() )
            {
                do
                {
                    if( mGlobalPrefs.isConventionSync( String.valueOf( lCursor.getLong( 0 ) ) ) )
                    {
                        lIdList.add( lCursor.getLong( 0 ) );
                    }
                }
                while( lCursor.moveToNext() );
            }
            if( !lCursor.isClosed() )
            {
                lCursor.close();
            }
        }
        return lIdList;
    }

    public void updateConventionProfileOptionalSettings( Profile pProfile )
    {
        // The row key is the current convention id string followed directly by the person id, e.g.
        // convention "12" and person "345" give "12345".
        ConventionProfile lConventionProfile = mConventionProfileDao.load( GlobalPreferences.getInstance().getCurrentConventionString() + pProfile.getPersonId() );
        if( lConventionProfile == null )
        {
            // A new row copies chat, email and visibility from the profile only when a user is
            // logged in, and empty strings otherwise; the other columns start from fixed values.
            lConventionProfile = new ConventionProfile( GlobalPreferences.getInstance().getCurrentConventionString() + pProfile.getPersonId(),
                    UserManager.INSTANCE.isLoggedIn() ? pProfile.getChat() : "",
                    UserManager.INSTANCE.isLoggedIn() ? pProfile.getEmailFlag() : "",
                    UserManager.INSTANCE.isLoggedIn() ? pProfile.getVisible() : "",
                    "0",
                    null,
                    0,
                    null,
                    null, "null",
                    0,
                    0,
                    "",
                    true,
                    pProfile.getPersonId(),
                    GlobalPreferences.getInstance().getCurrentConventionLong());
            mConventionProfileDao.insert( lConventionProfile );

        }
        else
        {
            // An existing row only gets chat and email updated; its visibility value is kept.
            lConventionProfile.setChat_allowed( pProfile.getChat() );
            lConventionProfile.setEmail_allowed( pProfile.getEmailFlag() );

            mConventionProfileDao.update( lConventionProfile );
        }
    }

    public ConventionProfile getConventionProfile( String pPersonId )
    {
        return getConventionProfile( pPersonId, GlobalPreferences.getInstance().getCurrentConventionString() );
    }

    /**
     * Matches person and convention together; unique() gives null when no row matches.
     */
    public ConventionProfile getConventionProfile( String pPersonId, String pConventionId )
    {
        return mConventionProfileDao.queryBuilder().where( ConventionProfileDao.Properties.Person_id.eq( pPersonId ), ConventionProfileDao.Properties.Convention_id.eq( pConventionId ) ).unique();
    }

    /**
     * Copies per-convention settings onto the profile. Tag lists, chat and email flags are set to
     * null when their feature is disabled, so disabled features carry no value. Without a
     * convention profile row for the current convention, the profile keeps its chat and email
     * flags.
     */
    public Profile addConventionProfileToProfile( Profile pProfile )
    {
        Log.w( "ConventionQueries", "addConventionProfileToProfile" );
        // Read before the feature checks, since both the chat and email branches use it; the
        // profile object passed in is changed in place and also returned.
        ConventionProfile lConventionProfile = getConventionProfile( pProfile.getPersonId() );
        if( GlobalPreferences.getInstance().getMatchmakingEnabled() )
        {
            PersonQueries lPersonQueries = new PersonQueries();
            List< String > hasTags = new ArrayList<>();
            List< String > searchTags = new ArrayList<>();
            for( Tag t : lPersonQueries.getTagsFromPerson( pProfile.getPersonId(), "ownTag" ) )
            {
                hasTags.add( String.valueOf( t.getId() ) );
            }
            pProfile.setHasTags( hasTags );
            for( Tag t : lPersonQueries.getTagsFromPerson( pProfile.getPersonId(), "searchTag" ) )
            {
                searchTags.add( String.valueOf( t.getId() ) );
            }
            pProfile.setSearchTags( searchTags );
        }
        else
        {
            pProfile.setSearchTags( null );
            pProfile.setHasTags( null );
        }

        if( GlobalPreferences.getInstance().getChatEnabled() )
        {
            if( lConventionProfile != null )
            {
                pProfile.setChat( lConventionProfile.getChat_allowed() );
            }
        }
        else
        {
            pProfile.setChat( null );
        }
        if( GlobalPreferences.getInstance().getUserProfileEmailEnabled() )
        {
            if( lConventionProfile != null )
            {
                pProfile.setEmailFlag( lConventionProfile.getEmail_allowed() );
            }
        }
        else
        {
            pProfile.setEmailFlag( null );
        }
        return pProfile;
    }

    /**
     * Upcoming conventions come first in their own order, then past ones.
     */
    public List< Convention > getConventionList()
    {
        List< Convention > conventions = new ArrayList<>();
        conventions.addAll( getUpcomingConventions() );
        conventions.addAll( getPastConventions() );
        return conventions;
    }

    /**
     * Passes an empty id list, which means no restriction by id.
     */
    @Deprecated
    public List< Convention > getPastConventions()
    {
        return getPastConventions( new ArrayList< Long >() );
    }

    @Deprecated
    public List< Convention > getUpcomingConventions()
    {
        return getUpcomingConventions( new ArrayList< Long >() );
    }

    /**
     * Lists visible, non-community conventions that have not yet ended and that the user may see,
     * soonest start first. An empty pConventionIds adds no id filter; a non-empty one limits the
     * result to those ids.
     */
    public List< Convention > getUpcomingConventions( List< Long > pConventionIds )
    {
        String lCurrentDate = Format.DAY_FORMAT.format( new Date() );
        QueryBuilder< Convention > lBuilder = mConventionDao.queryBuilder();
        Profile lProfile = UserPreferences.INSTANCE.getProfile();
        if( pConventionIds.size() > 0 )
        {
            lBuilder.where( ConventionDao.Properties.Id.in( pConventionIds ) );
        }
        // With a current convention selected, it is left out and only non-global conventions are
        // listed; with none selected, only global ones are.
        if( GlobalPreferences.getInstance().getCurrentConventionLong() != null )
        {
            lBuilder.where( ConventionDao.Properties.Id.notEq( GlobalPreferences.getInstance().getCurrentConventionLong() ) );
            lBuilder.where( ConventionDao.Properties.Is_global.eq( "no" ) );
        }
        else
        {
            lBuilder.where( ConventionDao.Properties.Is_global.eq( "yes" ) );
        }
        // Rows whose Start or End holds the text "null" are skipped; both conditions in one where
        // call are ANDed.
        lBuilder.where( ConventionDao.Properties.Start.notEq( "null" ), ConventionDao.Properties.End.notEq( "null" ) );
        // Compares the stored End text with today's date formatted by Format.DAY_FORMAT, so the
        // comparison is on text. A convention ending today counts as upcoming, because past
        // conventions need End strictly before today.
        lBuilder.where( new WhereCondition.PropertyCondition( ConventionDao.Properties.End, ">=?", lCurrentDate ) );
        lBuilder.where( ConventionDao.Properties.Visibile.eq( "yes" ) );
        lBuilder.where( ConventionDao.Properties.Is_community.eq( "no" ) );
        if( lProfile != null )
        {
            List< Long > lGroups = new ArrayList<>();
            lGroups.addAll( getUserGroupsLong() );

            lBuilder.whereOr( ConventionDao.Properties.UserGroup_id.in( lGroups ), ConventionDao.Properties.UserGroup_id.isNull() );
        }
        else
        {
            lBuilder.where( ConventionDao.Properties.UserGroup_id.isNull() );
        }
        // Ties on start are broken by end, then by name ignoring case.
        lBuilder.orderRaw( "start ASC, end ASC, lower(name) ASC" );
        return lBuilder.list();
    }

    /**
     * Same filters as getUpcomingConventions except that End must be before today, so a convention
     * is never in both lists.
     */
    public List< Convention > getPastConventions( List< Long > pConventionIds )
    {
        String lCurrentDate = Format.DAY_FORMAT.format( new Date() );
        QueryBuilder< Convention > lBuilder = mConventionDao.queryBuilder();
        Profile lProfile = UserPreferences.INSTANCE.getProfile();
        if( pConventionIds.size() > 0 )
        {
            lBuilder.where( ConventionDao.Properties.Id.in( pConventionIds ) );
        }
        if( GlobalPreferences.getInstance().getCurrentConventionLong() != null )
        {
            lBuilder.where( ConventionDao.Properties.Id.notEq( GlobalPreferences.getInstance().getCurrentConventionLong() ) );
            lBuilder.where( ConventionDao.Properties.Is_global.eq( "no" ) );
        }
        else
        {
            lBuilder.where( ConventionDao.Properties.Is_global.eq( "yes" ) );
        }
        lBuilder.where( ConventionDao.Properties.Start.notEq( "null" ), ConventionDao.Properties.End.notEq( "null" ) );
        lBuilder.where( new WhereCondition.PropertyCondition( ConventionDao.Properties.End, "<?", lCurrentDate ) );
        lBuilder.where( ConventionDao.Properties.Visibile.eq( "yes" ) );
        lBuilder.where( ConventionDao.Properties.Is_community.eq( "no" ) );
        if( lProfile != null )
        {
            List< Long > lGroups = new ArrayList<>();
            lGroups.addAll( getUserGroupsLong() );

            lBuilder.whereOr( ConventionDao.Properties.UserGroup_id.in( lGroups ), ConventionDao.Properties.UserGroup_id.isNull() );
        }
        else
        {
            lBuilder.where( ConventionDao.Properties.UserGroup_id.isNull() );
        }
        // Most recently ended first; names then sort case-sensitively before the case-insensitive
        // tie-break.
        lBuilder.orderRaw( "end DESC, name ASC, lower(name) ASC" );
        return lBuilder.list();
    }

    /**
     * Communities are global, community-flagged, visible conventions open to the user, listed by
     * name ignoring case; the current convention plays no part here.
     */
    public List< Convention > getCommunities()
    {
        QueryBuilder< Convention > lBuilder = mConventionDao.queryBuilder();
        Profile lProfile = UserPreferences.INSTANCE.getProfile();
        lBuilder.where( ConventionDao.Properties.Visibile.eq( "yes" ) );
        lBuilder.where( ConventionDao.Properties.Is_global.eq( "yes" ) );
        lBuilder.where( ConventionDao.Properties.Is_community.eq( "yes" ) );
        if( lProfile != null )
        {
            List< Long > lGroups = new ArrayList<>();
            lGroups.addAll( getUserGroupsLong() );

            lBuilder.whereOr( ConventionDao.Properties.UserGroup_id.in( lGroups ), ConventionDao.Properties.UserGroup_id.isNull() );
        }
        else
        {
            lBuilder.where( ConventionDao.Properties.UserGroup_id.isNull() );
        }
        lBuilder.orderRaw( "lower(name) ASC" );
        return lBuilder.list();
    }

    /**
     * Empties every table known to the session, locking both this instance and the session while
     * it runs.
     */
    public synchronized void deleteMeaContent()
    {
        synchronized( mDaoSession )
        {

            for( AbstractDao< ?, ? > dao : mDaoSession.getAllDaos() )
            {
                dao.deleteAll();
            }
        }
    }

    public void deleteAllConventions()
    {
        deleteConventionAndAllRelations( getAllConventionIds() );
    }

    public void deleteConventionAndAllRelations( Long pConventionId )
    {
        List< Long > lConventionList = new ArrayList<>();
        lConventionList.add( pConventionId );
        deleteConventionAndAllRelations( lConventionList );
    }

    /**
     * Rows are removed first, DAO by DAO, and then each convention's sync flags are cleared, its
     * config and offline versions set to -1 and its menu timestamp emptied, so the next sync
     * treats it as never loaded.
     */
    public void deleteConventionAndAllRelations( List< Long > pConventionIds )
    {
        Log.e( ConventionQueries.class.getSimpleName(), "deleteConventionAndAllRelations" );
        for( AbstractDao< ?, ? > daoIterate : mDaoSession.getAllDaos() )
        {
            deleteConventionRelatedEntities( pConventionIds, daoIterate );
        }
        // Runs whether or not any delete succeeded, since the return value of the helper is not
        // checked.
        for( Long conventionId : pConventionIds )
        {
            mGlobalPrefs.setConventionConfigSync( false, String.valueOf( conventionId ) );
            mGlobalPrefs.setConventionSync( false, String.valueOf( conventionId ) );
            mGlobalPrefs.setVersionConfig( -1, String.valueOf( conventionId ) );
            mGlobalPrefs.setVersionOffline( -1, String.valueOf( conventionId ) );
            mGlobalPrefs.setMenuTimestamp( "", String.valueOf( conventionId ) );
        }
    }

    /**
     * Deletes, for each id, the rows of one table whose convention property equals that id. Tables
     * with no property named convention_id or currentConventionId are left untouched and give -1.
     */
    private < T > int deleteConventionRelatedEntities( List< Long > pConventionIds, AbstractDao< T, ? > pDao )
    {
        Property daoConventionId = null;
        int conIdPropertyCount = 0;
        int ret = -1;
        Property[] properties = pDao.getProperties();
        String daoName = pDao.getTablename();
        Log.d( "DeleteConvention", daoName + " will be deleted" );

        // the last matching convention id property is used for the delete
        for( Property property : properties )
        {
            if( property.name.equals( "convention_id" ) || property.name.equals( "currentConventionId" ) )
            {
                conIdPropertyCount++;
                daoConventionId = property;
            }
        }
        // No convention property found: nothing to delete in this table.
        if( conIdPropertyCount == 0 )
        {
            return -1;
        }

        QueryBuilder< T > lBuilder;
        for( Long conventionId : pConventionIds )
        {
            lBuilder = pDao.queryBuilder();
            lBuilder.where( daoConventionId.eq( conventionId ) );

            DeleteQuery< T > deleteQuery = lBuilder.buildDelete();

            // A convention still flagged as synced is reset here, including its persons version,
            // which the caller does not reset.
            if( GlobalPreferences.getInstance().isConventionSync( String.valueOf( conventionId ) ) )
            {
                GlobalPreferences.getInstance().setConventionSync( false, String.valueOf( conventionId ) );
                GlobalPreferences.getInstance().setConventionConfigSync( false, String.valueOf( conventionId ) );
                GlobalPreferences.getInstance().setVersionPersons( -1, String.valueOf( conventionId ) );
                GlobalPreferences.getInstance().setVersionConfig( -1, String.valueOf( conventionId ) );
                GlobalPreferences.getInstance().setVersionOffline( -1, String.valueOf( conventionId ) );
            }
            try
            {
                // Rows are deleted in the database without removing already-loaded entities from
                // the session's identity scope.
                deleteQuery.executeDeleteWithoutDetachingEntities();
                ret = 0;
            }
            catch( Exception e )
            {
                Log.e( "DeleteConvention", "Delete ErrorCallback" );
            }
        }

        // 0 if at least one id's delete ran without an exception, else -1; failures are only
        // logged. Example: ids [4, 9] where 4 succeeds and 9 throws give 0.
        return ret;
    }

}
