/*
 * Builds the group-membership data that the query classes use for access filtering, reading
 * group-in-group link rows through the greenDAO session. The signed-in user's profile groups are
 * widened with every ancestor group by walking the links upward, then returned as strings, as
 * longs or as a comma-joined list for raw SQL; getChildGroup walks the same links downward. The
 * two group lists are shared instance fields that each call clears, refills and returns, guarded
 * by locking on the list itself.
 */
package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.GroupIsInGroup;
import net.caldetra.mea.model.greenDao.GroupIsInGroupDao;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.user.UserPreferences;

public abstract class BaseQueries
{
    private static final String TAG = "BaseQueries";
    /**
     * Result buffers shared by every caller and also used as the locks; callers get this same list
     * object back, so a later call rewrites what an earlier caller holds.
     */
    private List< String > mUserGroups = new ArrayList<>();
    private List< Long > mUserGroupsLong = new ArrayList<>();
    protected GlobalPreferences mGlobalPrefs = GlobalPreferences.getInstance();
    protected DaoSession daoSession = DatabaseController.getDaoSession();

    /**
     * Collects every descendant group depth-first: each direct child found in a link row whose
     * ParentID is pId is added, followed by all of its own descendants. Example: links 2 under 1
     * and 5 under 2, called with 1, give [2, 5]. A leaf group gives an empty list.
     */
    protected List< Long > getChildGroup( long pId )
    {
        List< Long > lIds = new ArrayList<>();

        List< GroupIsInGroup > lGiGs = DatabaseController.mDaoSession.getGroupIsInGroupDao().queryBuilder().where( GroupIsInGroupDao.Properties.ParentID.eq( pId ) ).build().list();

        for( GroupIsInGroup lGiG : lGiGs )
        {
            if( !lIds.contains( lGiG.getGroupID() ) )
            {
                lIds.add( lGiG.getGroupID() );
                lIds.addAll( getChildGroup( lGiG.getGroupID() ) );
            }
        }

        return lIds;
    }

    /**
     * Joins the user's groups with commas for use inside a SQL IN list, e.g. groups "3" and "7"
     * give "3,7". With no groups, such as when logged out, it yields "0" so the IN list is never
     * empty.
     */
    protected String getUserGroupsForQueries()
    {
        List< String > lGroups = new ArrayList<>();
        lGroups.addAll( getUserGroupsString() );

        StringBuilder lGroupEntities = new StringBuilder();
        if( lGroups.size() == 0 )
        {
            lGroups.add( "0" );
        }
        for( int i = 0; i < lGroups.size(); i++ )
        {
            lGroupEntities.append( lGroups.get( i ) );
            if( i < lGroups.size() - 1 )
            {
                lGroupEntities.append( "," );
            }
        }

        return lGroupEntities.toString();
    }

    /**
     * Rebuilds the list on every call, so it reflects the current profile; when logged out it
     * returns the list empty. Passing through a HashSet removes duplicates but leaves the order
     * unspecified.
     */
    public List< String > getUserGroupsString()
    {
        synchronized ( mUserGroups )
        {
            mUserGroups.clear();

            if( mUserGroups.isEmpty() && UserManager.INSTANCE.isLoggedIn() )
            {
                Profile lProfile = UserPreferences.INSTANCE.getProfile();

                // first the "own" groups
                mUserGroups.addAll( lProfile.getGroups() );

                // get all parent groups
                for( GroupIsInGroup lGiG : getGroupsFromGroupsSoundaBitSillyButWorks( lProfile.getGroups() ) )
                {
                    mUserGroups.add( String.valueOf( lGiG.getParentID() ) );
                }
                // List with distinct entries only
                HashSet< String > hs = new HashSet<>(mUserGroups);
                mUserGroups.clear();
                mUserGroups.addAll( hs );

            }
            return mUserGroups;
        }
    }

    /**
     * Returns link rows, not ids, for the given groups and, recursively, for each parent found, so
     * callers read getParentID from every row. Example: links 5 under 2 and 2 under 1, called with
     * ["5"], give rows (5 to 2) and (2 to 1), whose parents are 2 and 1. Rows from the recursion
     * are appended after the direct rows.
     */
    private List< GroupIsInGroup > getGroupsFromGroupsSoundaBitSillyButWorks( List< String > pGroups )
    {
        List< GroupIsInGroup > hLgiG = new ArrayList<>();
        List< GroupIsInGroup > lGiG = DatabaseController.mDaoSession.getGroupIsInGroupDao().queryBuilder().where( GroupIsInGroupDao.Properties.GroupID.in( pGroups ) ).build().list();

        for( GroupIsInGroup g : lGiG )
        {
            if( g.getParentID() != null )
            {
                hLgiG.addAll( getGroupsFromGroupsSoundaBitSillyButWorks( Arrays.asList( String.valueOf( g.getParentID() ) ) ) );
            }
        }
        lGiG.addAll( hLgiG );
        return lGiG;
    }

    /**
     * Long counterpart of getUserGroupsString with the same rebuild-per-call behaviour; logged
     * out, it returns the shared list empty right after clearing it.
     */
    public List< Long > getUserGroupsLong()
    {
        synchronized ( mUserGroupsLong )
        {
            mUserGroupsLong.clear();
            if( !UserManager.INSTANCE.isLoggedIn() )
            {
                return mUserGroupsLong;
            }
            if( mUserGroupsLong.isEmpty() )
            {
                Profile lProfile = UserPreferences.INSTANCE.getProfile();

                // first the "own" groups
                for( String lGroup : lProfile.getGroups() )
                {
                    // Profile group ids must be numeric strings; Long.valueOf throws
                    // NumberFormatException otherwise.
                    mUserGroupsLong.add( Long.valueOf( lGroup ) );
                }

                // get all parent groups
                for( GroupIsInGroup lGiG : getGroupsFromGroupsSoundaBitSillyButWorks( lProfile.getGroups() ) )
                {
                    // a link row without a parent adds no group
                    if( lGiG.getParentID() != null )
                    {
                        mUserGroupsLong.add( lGiG.getParentID() );
                    }
                }
                // List with distinct entries only
                HashSet< Long > hs = new HashSet<>(mUserGroupsLong);
                mUserGroupsLong.clear();
                mUserGroupsLong.addAll( hs );

            }
            return mUserGroupsLong;
        }
    }

}
