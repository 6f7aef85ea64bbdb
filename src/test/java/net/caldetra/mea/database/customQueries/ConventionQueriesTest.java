/*
 * Checks ConventionQueries on conventions inserted directly. The upcoming, past and community
 * lists filter by end date, visibility, community flag and owning group. A user's groups widen the
 * upcoming list through GroupIsInGroup parent links. The second test checks that
 * addConventionProfileToProfile leaves the chat flag as it is when no convention profile row
 * exists.
 */
package net.caldetra.mea.database.customQueries;

import static org.junit.Assert.assertEquals;

import net.caldetra.mea.AppProcess;
import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.GroupIsInGroup;
import net.caldetra.mea.model.refac.profile.Profile;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConventionQueriesTest {

    /**
     * Builds a convention with a fixed start and the given end date, visible flag, community flag
     * and group; the remaining fields are fixed values.
     */
    private static Convention convention(long id, String end, String visible, String community, Long group) {
        return new Convention(id, "c" + id, "2000-01-01", end, null, "null", "null", "null", visible, "yes", community, group);
    }

    private static List<Long> ids(List<Convention> conventions) {
        List<Long> ids = new ArrayList<>();
        for (Convention convention : conventions) {
            ids.add(convention.getId());
        }
        return ids;
    }

    @Test
    public void listsUpcomingPastAndCommunitiesByVisibilityGroupAndDate() throws Exception {
        AppProcess.start();
        DatabaseController.getDaoSession().getConventionDao().insertInTx(Arrays.asList(
                convention(1, "2999-12-31", "yes", "no", null),
                convention(2, "2001-01-01", "yes", "no", null),
                convention(3, "2999-12-31", "no", "no", null),
                convention(4, "2999-12-31", "yes", "no", 3L),
                convention(5, "2999-12-31", "yes", "yes", null)));
        ConventionQueries queries = ConventionQueries.getInstance();

        // Only 1 is upcoming: 2 has ended, 3 is hidden, 4 belongs to group 3 and no profile is set
        // yet, and 5 is a community.
        assertEquals(Arrays.asList(1L), ids(queries.getUpcomingConventions(new ArrayList<Long>())));
        assertEquals(Arrays.asList(2L), ids(queries.getPastConventions(new ArrayList<Long>())));
        assertEquals(Arrays.asList(5L), ids(queries.getCommunities()));

        // a user of group 9, a child of group 3, also sees the conventions of group 3
        DatabaseController.getDaoSession().getGroupIsInGroupDao().insert(new GroupIsInGroup(1L, 9L, 3L));
        Profile profile = new Profile();
        // The profile's groups and a session identifier are both set before the next query.
        profile.setGroups(Arrays.asList("9"));
        UserPreferences.INSTANCE.setProfile(profile);
        UserPreferences.INSTANCE.setSessionIdentifier("session");
        assertEquals(Arrays.asList(1L, 4L), ids(queries.getUpcomingConventions(new ArrayList<Long>())));

        // a link row of group 9 without a parent adds no group
        DatabaseController.getDaoSession().getGroupIsInGroupDao().insert(new GroupIsInGroup(2L, 9L, null));
        // A link row with a null parent must leave the result unchanged.
        assertEquals(Arrays.asList(1L, 4L), ids(queries.getUpcomingConventions(new ArrayList<Long>())));
    }

    @Test
    public void aProfileWithoutAConventionProfileKeepsItsChatFlag() throws Exception {
        AppProcess.start();
        // chatEnabled is written straight into the globalPreferences file.
        RuntimeEnvironment.getApplication().getSharedPreferences("globalPreferences", 0).edit()
                .putBoolean("chatEnabled", true).commit();
        GlobalPreferences.getInstance().setCurrentConvention("1");
        Profile profile = new Profile();
        profile.setPersonId("p1");
        profile.setChat("yes");

        // With no ConventionProfile for p1 in convention 1, the chat value yes comes back
        // unchanged.
        assertEquals("yes", ConventionQueries.getInstance().addConventionProfileToProfile(profile).getChat());
    }
}
