/*
 * Runs one logged-in user's actions in convention 1 against MeaServer. The quiz, rating, question,
 * location visit, lead and scan raise the ranking score, a chat message makes a round trip, and
 * favourites are synced both ways. ServerTest's @Before starts the app and server before this
 * class's setUp, which logs in and loads configuration, programme and persons so the DAOs hold the
 * convention's rows. Each controller call is asynchronous: tests count callbacks in local
 * variables and block in ServerTestSupport.waitFor, which idles the main looper until the count is
 * reached.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.ServerTest
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.controll.refac.user.LoginController
import net.caldetra.mea.controll.refac.user.UserDataController
import net.caldetra.mea.model.refac.chat.ChatResponse
import net.caldetra.mea.model.refac.event.EventRatingRequest
import net.caldetra.mea.model.refac.quiz.QuizRequest
import net.caldetra.mea.model.refac.quiz.QuizResponse
import net.caldetra.mea.settings.GlobalPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.ArrayList

/** What a logged-in user does in convention 1, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConventionActionsTest : ServerTest() {

    /**
     * This is a getter rather than a stored value, so each use asks DatabaseController for the
     * session current at that moment.
     */
    private val session get() = DatabaseController.getDaoSession()

    @Before
    fun setUp() {
        // One counter serves all four calls. Login must finish first (done == 1); the three
        // fetches after it may finish in any order until done reaches 4.
        var done = 0
        LoginController.login("anna@example.org", "Summer-2024", { done++ }, { _, _, _ -> })
        ServerTestSupport.waitFor { done == 1 }
        GlobalPreferences.getInstance().setCurrentConvention("1")
        ConfigController.fetchConventionConfig("1", { done++ }, {})
        ConfigController.fetchProgramData("1", { done++ }, {})
        PersonController.fetchPersons("1", { done++ }, {})
        ServerTestSupport.waitFor { done == 4 }
    }

    /**
     * Reads the score of convention profile 1101 fresh from the DAO on each call, so waitFor
     * conditions can poll it.
     */
    private fun score() = session.conventionProfileDao.load("1101").score

    @Test
    fun answersThatEarnPointsUpdateTheRanking() {
        var quiz: QuizResponse? = null
        var done = 0
        // The quiz fetch and the answer run at the same time, and the wait needs both the quiz and
        // one answer callback.
        QuizController.fetchQuiz("1", 5L, { quiz = it }, {})
        QuizController.sendQuizAnswer("1", 5L, QuizRequest(), { done++ }, {})
        ServerTestSupport.waitFor { quiz != null && done == 1 }
        assertEquals(5L, quiz!!.quizId)
        EventRatingController.sendEventRating("1", EventRatingRequest(101L, 4), { done++ }, {})
        ServerTestSupport.waitFor { done == 2 }
        // The asserts trace the score: 5 after the quiz answer and rating, 15 after the question
        // (+10), 17 after the location visit (+2), and 20 after the lead and scan (+3).
        assertEquals(5, score())
        EventQuestionController.sendEventQuestion(101L, "Is there a recording?", { done++ }, {})
        ServerTestSupport.waitFor { done == 3 }
        assertEquals(15, score())

        // Flagging location 81 with needSync gives sendLocationVisits a visit to send, and the
        // flag must be cleared once it is sent.
        val location = session.locationsDao.load(81L)
        location.needSync = true
        session.locationsDao.update(location)
        LocationVisitController.sendLocationVisits({ done++ }, {})
        ServerTestSupport.waitFor { done == 4 }
        assertFalse(session.locationsDao.load(81L).needSync)
        assertEquals(17, score())

        LeadController.createLead("103", { done++ }, { _, _, _ -> })
        // scanPerson takes no callback, so the wait also polls the score until it reaches 20
        // instead of trusting the counter alone.
        ScannerController.scanPerson("103")
        ServerTestSupport.waitFor { done == 5 && score() == 20 }
        // The quiz, lead and scan endpoints each received exactly one request.
        assertEquals(listOf(1, 1, 1), listOf("quiz", "lead", "scan").map { server.received(it).size() })
        assertEquals(20, score())
    }

    @Test
    fun chatOverviewDetailSendAndSync() {
        var sent = -1
        // The 7 passed here comes back as clientId in the success callback, and the wait ends on
        // that value.
        ChatController.sendChatMessage("103", 7, "See you at the opening?", { clientId, _ -> sent = clientId }, { _, _, _ -> })
        ServerTestSupport.waitFor { sent == 7 }
        var overview: ArrayList<ChatResponse>? = null
        var detail: ArrayList<ChatResponse>? = null
        var synced = false
        ChatController.fetchChatOverview({ overview = it }, {})
        ChatController.fetchChat("103", { detail = it })
        ChatController.syncChat({ synced = true }, {})
        ServerTestSupport.waitFor { overview != null && detail != null && synced }

        assertEquals(1, overview!!.size)
        // The list fetchChat delivers equals the one ChatController keeps in chatDetail.
        assertEquals(detail, ChatController.chatDetail)
        // A finished syncChat leaves the chat sync migration flag cleared.
        assertFalse(GlobalPreferences.getInstance().needChatSyncMig())
    }

    @Test
    fun favouritesChangedOnThisDeviceReachTheServerAndItsFavouritesBecomeTheDevices() {
        val dao = session.personDao
        // Two opposite local edits are marked needSync: 103 is unfavourited and 106 is favourited.
        dao.update(dao.load("103").apply { favorite = false; needSync = true })
        dao.update(dao.load("106").apply { favorite = true; needSync = true })
        UserDataController.syncUserData()
        // The wait ends when 106's needSync flag has been cleared locally by syncUserData.
        ServerTestSupport.waitFor { !dao.load("106").needSync }

        // Both sides end with 105 and 106. 103's removal reached the server, 106 was added, and
        // 105, which this test never touched, is a favourite on the device too.
        assertEquals(listOf("105", "106"), server.favorites("anna@example.org"))
        assertEquals(listOf("105", "106"), dao.loadAll().filter { it.favorite }.map { it.id }.sorted())
    }
}
