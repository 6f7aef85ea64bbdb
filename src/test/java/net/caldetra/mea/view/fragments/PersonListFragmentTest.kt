package net.caldetra.mea.view.fragments

import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import net.caldetra.mea.R
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.controll.Controller
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.controll.ViewController
import net.caldetra.mea.controll.refac.ConfigController
import net.caldetra.mea.controll.refac.PersonController
import net.caldetra.mea.controll.refac.user.ProfileController
import net.caldetra.mea.database.customQueries.PersonQueries
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.stubs.MeaServer
import net.caldetra.mea.view.fragments.persons.PersonsAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The person list of the convention "Caldetra Summer Meeting" (1), synced from the server
 * stand-in as the app syncs it.
 */
@RunWith(RobolectricTestRunner::class)
class PersonListFragmentTest {

    private lateinit var server: MeaServer

    @Before
    fun setUp() {
        server = ServerTestSupport.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Syncs convention 1 (as Anna, logged in, if asked) and shows the list of the group. */
    private fun showList(login: Boolean, groupId: Long): View {
        GlobalPreferences.getInstance().setCurrentConvention("1")
        var done = 0
        if (login) {
            ServerTestSupport.login("anna@example.org", "Summer-2024")
            ProfileController.fetchGlobalProfile({ ProfileController.fetchConventionProfile({ done++ }, null) }, null)
            ServerTestSupport.waitFor { done == 1 }
        }
        ConfigController.fetchConventionConfig("1", { done++ }, {})
        ConfigController.fetchProgramData("1", { done++ }, {})
        PersonController.fetchPersons("1", { done++ }, {})
        ServerTestSupport.waitFor { done == (if (login) 4 else 3) }
        ViewController.getInstance().changeFragment(PersonListFragment(groupId), false, false)
        ServerTestSupport.waitFor { false }
        return ViewController.getCurrentFragment()!!.requireView()
    }

    private fun list(view: View) = view.findViewById<RecyclerView>(R.id.personListRecyclerView)!!

    private fun rows(view: View): List<View> {
        val list = list(view)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)!!.text

    private fun names(view: View) = rows(view).map { text(it, R.id.name).toString() }

    @Test
    fun listsTheGroupByLastNameWithLetterMetaFieldsPhotoAndChatIcon() {
        val view = showList(true, -1L)
        assertEquals(listOf("Dr. Anna Berg", "Chiara Rossi"), names(view))
        val adapter = list(view).adapter as PersonsAdapter
        assertEquals("R", adapter.getSectionText(1))
        TODO("meta fields, photo, chat icon, group list")
    }
}
