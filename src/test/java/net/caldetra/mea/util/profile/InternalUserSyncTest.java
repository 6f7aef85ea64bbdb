/*
 * Robolectric tests of InternalUserSync.syncProfileWithDb, which copies the logged-in user's
 * profile, groups and search tags into the database tables of the current convention and then
 * reports once through InternalUserSyncCb. setUp resets the process, opens the database and sets
 * convention 1 before any login. The anonymous callback appends to mCalls, so each test checks
 * which callback ran and how often.
 */
package net.caldetra.mea.util.profile;

import static org.junit.Assert.assertEquals;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.database.DatabaseHelper;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.PersonHasTags;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.util.Mapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InternalUserSyncTest {

    private final List<String> mCalls = new ArrayList<>();
    private final InternalUserSync.InternalUserSyncCb mCb = new InternalUserSync.InternalUserSyncCb() {
        @Override
        public void success() {
            mCalls.add("success");
        }

        @Override
        public void failed() {
            mCalls.add("failed");
        }
    };

    @Before
    public void setUp() throws Exception {
        AppProcess.reset();
        DatabaseHelper.init(RuntimeEnvironment.getApplication());
        GlobalPreferences.getInstance().setCurrentConvention("1");
    }

    /**
     * Logs in one fixed person whose groups and search tags arrive as JSON array text, so the
     * tests vary only those two fields.
     */
    private static void login(String groups, String searchTags) {
        UserManager.INSTANCE.login("session", Mapper.INSTANCE.getGson().fromJson("{\"person_id\":\"101\","
                + "\"person_firstname\":\"Anna\",\"person_lastname\":\"Berg\",\"person_chat\":\"yes\","
                + "\"groups\":" + groups + ",\"search_tags\":" + searchTags + "}", Profile.class));
    }

    @Test
    public void copiesTheProfileWithTheSearchTagsOfAPersonWithoutStoredTags() {
        login("[\"1\"]", "[\"4\",\"5\"]");

        InternalUserSync.syncProfileWithDb(mCb);

        DaoSession session = DatabaseController.getDaoSession();
        assertEquals("Berg", session.getPersonDao().load("101").getLastname());
        // The convention profile is expected under the convention id followed by the person id:
        // "1" and "101" give "1101".
        assertEquals("yes", session.getConventionProfileDao().load("1101").getChat_allowed());
        // One group id in the profile gives one group row.
        assertEquals(1, session.getPersonHasGroupsDao().count());
        List<Long> tags = new ArrayList<>();
        for (PersonHasTags tag : session.getPersonHasTagsDao().loadAll()) {
            tags.add(tag.getTag_id());
        }
        // The tag strings "4" and "5" are stored as the longs 4 and 5, in the profile's order.
        assertEquals(java.util.Arrays.asList(4L, 5L), tags);
        assertEquals(java.util.Arrays.asList("success"), mCalls);
    }

    @Test
    public void aProfileWithoutSearchTagsRemovesTheStoredOnes() {
        login("[\"1\"]", "[\"4\",\"5\"]");
        InternalUserSync.syncProfileWithDb(mCb);
        // A second login with an empty search_tags list: the next sync must delete the two stored
        // tag rows, not just add none.
        login("[\"1\"]", "[]");

        InternalUserSync.syncProfileWithDb(mCb);

        assertEquals(0, DatabaseController.getDaoSession().getPersonHasTagsDao().count());
        assertEquals(java.util.Arrays.asList("success", "success"), mCalls);
    }

    @Test
    public void aFailedCopyReportsOnlyFailed() {
        // A group id that is not a number is expected to make the copy fail and report only
        // through failed, with no success.
        login("[\"not a group\"]", "[\"4\",\"5\"]");

        InternalUserSync.syncProfileWithDb(mCb);

        assertEquals(java.util.Arrays.asList("failed"), mCalls);
    }
}
