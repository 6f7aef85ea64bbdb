/*
 * setUp syncs the convention through the app's own controllers. The tests then show
 * PersonListFragment, or use PersonQueries and PersonsAdapter directly, and check rows by their
 * name text. One done counter sequences the asynchronous callbacks: global configuration and login
 * first, then convention configuration, profile and programme, then persons last. rows reads only
 * the child views the RecyclerView has laid out, so names reflects what is on screen rather than
 * the adapter's full content. Tests that change data or preferences do so before show.
 */
package net.caldetra.mea.view.fragments

import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import net.caldetra.mea.R
import net.caldetra.mea.ServerTest
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.controll.Controller
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.controll.ViewController
import net.caldetra.mea.controll.refac.ConfigController
import net.caldetra.mea.controll.refac.PersonController
import net.caldetra.mea.controll.refac.user.LoginController
import net.caldetra.mea.controll.refac.user.ProfileController
import net.caldetra.mea.database.customQueries.PersonQueries
import net.caldetra.mea.model.greenDao.TagDao
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.util.localization.L
import net.caldetra.mea.util.localization.LKey
import net.caldetra.mea.view.fragments.persons.PersonsAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The person list of the convention "Caldetra Summer Meeting" (1), synced from the server
 * stand-in as the app syncs it, with Anna logged in.
 */
@RunWith(RobolectricTestRunner::class)
class PersonListFragmentTest : ServerTest() {

    @Before
    fun setUp() {
        // Every success callback raises done and the failure callbacks are empty, so a failed
        // fetch never reaches the awaited count.
        var done = 0
        ConfigController.fetchGlobalConfig({ done++ }, {})
        LoginController.login("anna@example.org", "Summer-2024", { done++ }, { _, _, _ -> })
        ServerTestSupport.waitFor { done == 2 }
        // Set after the first two callbacks and before fetchConventionProfile, the one convention
        // fetch that takes no convention id.
        GlobalPreferences.getInstance().setCurrentConvention("1")
        ConfigController.fetchConventionConfig("1", { done++ }, {})
        ProfileController.fetchConventionProfile({ done++ }, null)
        ConfigController.fetchProgramData("1", { done++ }, {})
        ServerTestSupport.waitFor { done == 5 }
        // Persons are fetched only after all three convention fetches have returned, when done
        // reaches 5.
        PersonController.fetchPersons("1", { done++ }, {})
        ServerTestSupport.waitFor { done == 6 }
    }

    /**
     * Idles the main looper so the fragment's view exists; requireView throws if it does not.
     */
    private fun show(fragment: MeaFragment): View {
        ViewController.getInstance().changeFragment(fragment, false, false)
        ShadowLooper.idleMainLooper()
        return fragment.requireView()
    }

    private fun click(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The !! throws if the shown layout has no person list.
     */
    private fun list(view: View) = view.findViewById<RecyclerView>(R.id.personListRecyclerView)!!

    private fun rows(view: View) = list(view).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun names(view: View) = rows(view).map { it.findViewById<TextView>(R.id.name)!!.text.toString() }

    /** The row of the filter panel (or PersonFilterFragment) that shows the text. */
    private fun filterRow(container: View, name: String): View {
        // first throws when no row shows the name, which fails the test.
        val rows = container as ViewGroup
        return (0 until rows.childCount).map { rows.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.filterName)!!.text == name }
    }

    @Test
    fun listsAGroupByLastNameWithLetterMetaFieldsPhotoAndChatIcon() {
        // With -1L all four persons are listed by last name, and each row's section text is its
        // last name's initial. Group 2 lists the same persons minus the first.
        val view = show(PersonListFragment(-1L))
        assertEquals(listOf("Dr. Anna Berg", "Mira Hansen", "Chiara Rossi", "Jonas Weber"), names(view))
        val adapter = list(view).adapter as PersonsAdapter
        assertEquals(listOf("B", "H", "R", "W"), (0..3).map { adapter.getSectionText(it) })
        val anna = rows(view)[0]
        assertEquals("German, English", anna.findViewById<TextView>(R.id.primaryField)!!.text.toString())
        assertEquals("Robotics", anna.findViewById<TextView>(R.id.secondaryField)!!.text.toString())
        assertTrue(anna.findViewById<android.widget.ImageView>(R.id.image)!!.drawable != null)
        // Only the fourth row hides its chat icon.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), rows(view).map { it.findViewById<View>(R.id.chatIcon)!!.visibility })

        assertEquals(listOf("Mira Hansen", "Chiara Rossi", "Jonas Weber"), names(show(PersonListFragment(2L))))
    }

    @Test
    fun aLikeListNamesNoLetterForAnEmptyLastNameOrTheAnonymousLikes() {
        val persons = DatabaseController.getDaoSession().personDao
        val berg = persons.load("101")
        // Emptying the first person's last name gives an empty section text. The adapter built
        // from two persons and 2 has three items, and the third item also has no letter.
        berg.lastname = ""
        val likes = PersonsAdapter(listOf(berg, persons.load("106")), 2)
        assertEquals(listOf("", "H", ""), (0 until likes.itemCount).map { likes.getSectionText(it) })
    }

    @Test
    fun aTagListBackFromTheDetailsHasItsTagFilterOnce() {
        val software = DatabaseController.getDaoSession().tagDao.queryBuilder()
                .where(TagDao.Properties.Name.eq("Software"), TagDao.Properties.Convention_id.eq(1L)).unique()
        // Opens a tag-filtered list, visits the first row's details and comes back. The tag chip
        // must be there once, not added again, and closing it restores all four rows.
        val fragment = PersonListFragment(-1L, software.id)
        click(rows(show(fragment))[0])
        Controller.getInstance().currentActivity.onBackPressed()
        ShadowLooper.idleMainLooper()
        val view = fragment.requireView()
        val chips = view.findViewById<ViewGroup>(R.id.sliderContainer)!!
        assertEquals(1, chips.childCount)

        click(chips.getChildAt(0).findViewById<View>(R.id.closeIcon)!!)
        assertEquals(4, names(view).size)
    }

    @Test
    fun searchAsYouTypeHighlightsMatchesOrSaysNoMatch() {
        val view = show(PersonListFragment(-1L))
        click(Controller.getInstance().currentActivity.findViewById<View>(R.id.titlebar_search_button)!!)
        val search = view.findViewById<SearchView>(R.id.search_view)!!
        search.setQuery("soft", false)
        // Search filtering runs asynchronously, so each query waits until the list shows the
        // expected rows; "soft" leaves one person.
        ServerTestSupport.waitFor { names(view) == listOf("Chiara Rossi") }
        assertEquals(listOf("Chiara Rossi"), names(view))

        search.setQuery("ann", false)
        ServerTestSupport.waitFor { names(view) == listOf("Dr. Anna Berg") }
        val name = rows(view)[0].findViewById<TextView>(R.id.name)!!.text as Spanned
        val span = name.getSpans(0, name.length, BackgroundColorSpan::class.java).single()
        // The highlight covers exactly the three typed letters: characters 4 to 7, after a
        // four-character prefix in the name.
        assertEquals(4, name.getSpanStart(span))
        assertEquals(7, name.getSpanEnd(span))

        search.setQuery("zzz", false)
        // A query with no match empties the adapter and shows errorLayout.
        ServerTestSupport.waitFor { list(view).adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.errorLayout)!!.visibility)
    }

    @Test
    fun phoneFiltersComeFromTheFilterScreenAndLeaveAsChips() {
        val view = show(PersonListFragment(-1L))
        // On a phone the filter button opens a separate filter screen. Chat and the Software tag
        // together leave one row and two chips when it closes.
        click(view.findViewById<View>(R.id.personListFilterButton)!!)
        val filters = ViewController.getCurrentFragment()!!.requireView()
        click(filterRow(filters.findViewById(R.id.generalContainer)!!, L.get(LKey.PERSONS_LBL_CHAT)))
        click(filterRow(filters.findViewById(R.id.tagContainer)!!, "Software"))
        click(filters.findViewById<View>(R.id.closeIcon)!!)
        assertEquals(listOf("Chiara Rossi"), names(view))
        val chips = view.findViewById<ViewGroup>(R.id.sliderContainer)!!
        assertEquals(2, chips.childCount)

        // Removing chips one by one widens the list to three rows, then four, and the filter bar
        // hides once no chip is left.
        click(chips.getChildAt(0).findViewById<View>(R.id.closeIcon)!!)
        assertEquals(listOf("Dr. Anna Berg", "Mira Hansen", "Chiara Rossi"), names(view))
        click(chips.getChildAt(0).findViewById<View>(R.id.closeIcon)!!)
        assertEquals(4, names(view).size)
        assertEquals(View.GONE, view.findViewById<View>(R.id.active_filter_bar)!!.visibility)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletFiltersSitInTheSidePanelWithReset() {
        // dailyCheckin is turned on for convention 1 and profile 1106 gets a check-in time of now,
        // so the checked-in filter matches one row.
        GlobalPreferences.getInstance().setConfiguration(JSONObject("{\"dailyCheckin\": true}"), "1")
        val hansen = DatabaseController.getDaoSession().conventionProfileDao.load("1106")
        hansen.checkinUnixTS = System.currentTimeMillis()
        DatabaseController.getDaoSession().conventionProfileDao.update(hansen)
        val view = show(PersonListFragment(-1L))
        val general = view.findViewById<View>(R.id.generalContainer)!!

        click(filterRow(general, L.get(LKey.PERSONS_LBL_CHECKED_IN)))
        assertEquals(listOf("Mira Hansen"), names(view))
        // Clicking checked in again clears it, so the mail filter is then tried alone.
        click(filterRow(general, L.get(LKey.PERSONS_LBL_CHECKED_IN)))
        click(filterRow(general, L.get(LKey.PERSONS_LBL_MAIL)))
        assertEquals(listOf("Chiara Rossi"), names(view))

        // Reset clears every filter in the side panel, including its checkmark.
        click(view.findViewById<View>(R.id.resetFilterButton)!!)
        assertEquals(4, names(view).size)
        assertEquals(View.GONE, filterRow(general, L.get(LKey.PERSONS_LBL_MAIL)).findViewById<View>(R.id.checkmark)!!.visibility)
    }

    @Test
    fun aRowOpensTheDetailsWhoseFavouriteToggleIsSynced() {
        val view = show(PersonListFragment(-1L))
        // The third row opens that person's details.
        click(rows(view)[2])
        val details = ViewController.getCurrentFragment() as PersonsDetailsFragment
        val layout = details.requireView()
        assertEquals("Nordlicht GmbH", layout.findViewById<TextView>(R.id.personCompany)!!.text.toString())

        val queries = PersonQueries()
        // A fresh PersonQueries sees the pending add right after the click. The pending list
        // empties once the sync has sent it, and the server then lists 103 as a favourite. Removal
        // follows the same path.
        layout.findViewById<View>(R.id.favoriteButton)!!.performClick()
        assertEquals(listOf("103"), queries.addedPersonFavs)
        ServerTestSupport.waitFor { queries.addedPersonFavs.isEmpty() }
        assertTrue(server.favorites("anna@example.org").contains("103"))

        layout.findViewById<View>(R.id.favoriteButton)!!.performClick()
        assertEquals(listOf("103"), queries.removedPersonFavs)
        ServerTestSupport.waitFor { queries.removedPersonFavs.isEmpty() }
        assertTrue(!server.favorites("anna@example.org").contains("103"))
    }

    @Test
    fun bestMatchesComeFirstForTheLoggedInUser() {
        val queries = PersonQueries()
        // With group -1L, the best-match order for the logged-in user differs from the
        // alphabetical order: the third name by last name comes first.
        queries.setGroupId(-1L)
        assertEquals(listOf("Rossi", "Berg", "Hansen", "Weber"), queries.getPersonlistOrderBy(PersonQueries.Order.BESTMATCH).map { it.lastname })
    }
}
