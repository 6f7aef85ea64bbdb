/*
 * Puts three members of group 5 into convention 1 and checks the lists PersonQueries builds.
 * Ordering by last name leaves out the deleted person. Best matches keep each person's favourite
 * flag. A group chosen after all groups replaces the all-groups mode. The daily check-in list
 * holds only persons checked in today.
 */
package net.caldetra.mea.database.customQueries

import net.caldetra.mea.AppProcess
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.model.greenDao.ConventionHasPersonGroups
import net.caldetra.mea.model.greenDao.ConventionProfile
import net.caldetra.mea.model.greenDao.Person
import net.caldetra.mea.model.greenDao.PersonHasGroups
import net.caldetra.mea.settings.GlobalPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ordered and check-in lists of group 5 in convention 1, read from raw SQL rows. */
@RunWith(RobolectricTestRunner::class)
class PersonQueriesTest {

    @Before
    fun setUp() {
        AppProcess.start()
        GlobalPreferences.getInstance().setCurrentConvention("1")
        val session = DatabaseController.getDaoSession()
        // Group 5 is linked to convention 1.
        session.conventionHasPersonGroupsDao.insert(ConventionHasPersonGroups(1L, 5L, 1L))
        // Only p1 gets a check-in time, set to now.
        val today = System.currentTimeMillis()
        for ((id, last, deleted, favorite, checkin) in listOf(
                Row("p1", "Zeller", "no", true, today), Row("p2", "Adler", "no", false, null), Row("p3", "Moser", "yes", false, null))) {
            session.personDao.insert(Person(id, "", "Kim", last, "kim", last.toLowerCase(), "", "", "", "", "", "", "", deleted,
                    false, favorite, null, null, "", ""))
            val membership = PersonHasGroups()
            membership.person_id = id
            membership.group_id = 5L
            session.personHasGroupsDao.insert(membership)
            // The convention profile id is 1 followed by the person id, for example 1p1; only p1's
            // carries a check-in time.
            session.conventionProfileDao.insert(ConventionProfile("1$id", "no", "no", "yes", "0", checkin, 0, null, null, "null",
                    0, 0, "", true, id, 1L))
        }
    }

    private data class Row(val id: String, val last: String, val deleted: String, val favorite: Boolean, val checkin: Long?)

    @Test
    fun allGroupsAreOrderedByLastNameWithoutDeletedAndBestMatchesKeepTheirFavourite() {
        val queries = PersonQueries()
        queries.setGroupId(-1L)
        /**
         * The third person is deleted, so two names remain in alphabetical order.
         */
        assertEquals(listOf("Adler", "Zeller"), queries.getPersonlistOrderBy(PersonQueries.Order.LASTNAME).map { it.lastname })
        /**
         * Best matches include all three persons; the only favourite, flag true, comes last.
         */
        assertEquals(listOf(false, false, true), queries.getBestMatchPersonList(false).map { it.favorite })
    }

    @Test
    fun aGroupChosenAfterAllGroupsListsOnlyThatGroup() {
        val queries = PersonQueries()
        queries.setGroupId(-1L)
        // Choosing group 6 after -1 must end the all-groups mode; group 6 has no members, so the
        // list is empty.
        queries.setGroupId(6L)
        assertEquals(emptyList<String>(), queries.getPersonlistOrderBy(PersonQueries.Order.LASTNAME).map { it.id })
    }

    @Test
    fun dailyCheckinListsThePersonsCheckedInToday() {
        // Daily check-in is switched on through the convention configuration.
        GlobalPreferences.getInstance().setConfiguration(JSONObject("{\"dailyCheckin\": true}"), "1")
        val queries = PersonQueries()
        queries.setGroupId(5L)
        assertEquals(listOf("p1"), queries.getPersonListWithGroupSorted("checkin", false, false).map { it.id })
    }
}
