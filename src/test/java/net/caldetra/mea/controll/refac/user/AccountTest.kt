/*
 * Drives the login, registration, password, mail-change, account, lead and chat controllers
 * against the test server and checks which callback each request reaches. Every call here passes
 * the one shared onError lambda, which appends a (code, error, noInternet) triple to the errors
 * list, so tests assert on that list's size and contents. Sorting the codes makes the multi-error
 * checks independent of the order in which replies arrive. Completion is awaited by polling
 * ServerTestSupport.waitFor on flags or counters that the success callbacks set.
 */
package net.caldetra.mea.controll.refac.user

import android.content.Context
import android.net.ConnectivityManager
import net.caldetra.mea.ServerTest
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.controll.refac.ChatController
import net.caldetra.mea.controll.refac.LeadController
import net.caldetra.mea.controll.refac.TokenController
import net.caldetra.mea.model.refac.PError
import net.caldetra.mea.model.refac.general.register.MailResponse
import net.caldetra.mea.model.refac.general.register.TokenValidationRequest
import net.caldetra.mea.model.refac.general.user.AccountChangeData
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.user.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The account jobs against the server stand-in: each success and error path reaches its handler. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : ServerTest() {

    /**
     * One entry per failed call, in the order the handler ran; JUnit builds a new instance for
     * each test, so the list starts empty in every test.
     */
    private val errors = ArrayList<Triple<Int, PError?, Boolean>>()
    /**
     * The explicit Unit result makes the lambda fit a handler that returns Unit, since
     * ArrayList.add alone would yield a Boolean.
     */
    private val onError = { code: Int, error: PError?, noInternet: Boolean -> errors.add(Triple(code, error, noInternet)); Unit }

    /**
     * Waits for success, a new error, or a changed twoFactorResponse, so a login answered with a
     * two-factor challenge also ends the wait.
     */
    private fun login(mail: String, password: String) {
        // Error count before the call; growth past it means this login failed.
        val failed = errors.size
        // Compared by identity below: the wait ends once the property holds a different object
        // than it held before the call.
        val twoFactor = LoginController.twoFactorResponse
        var done = false
        LoginController.login(mail, password, { done = true }, onError)
        ServerTestSupport.waitFor { done || errors.size > failed || LoginController.twoFactorResponse !== twoFactor }
    }

    @Test
    fun loginWithTwoFactorAndLogout() {
        // A wrong password ends in code 401 as the first error entry.
        login("anna@example.org", "wrong")
        assertEquals(401, errors[0].first)
        login("ben@example.org", "Winter-2024")
        // This account answers with a two-factor challenge whose text holds a phone number, and
        // the user is not logged in yet.
        assertTrue(LoginController.twoFactorResponse!!.contains("+49 170 5550102"))
        assertFalse(UserManager.isLoggedIn())

        login("anna@example.org", "Summer-2024")
        assertEquals("101", UserPreferences.getCurrentUserId())
        var loggedOut = false
        LoginController.logout({ loggedOut = true }, onError)
        ServerTestSupport.waitFor { loggedOut }
        assertFalse(UserManager.isLoggedIn())
        // A second logout, with no success callback and the session already ended, must fail with
        // 401 and noInternet false; taking the expected PError from errors[1] accepts whatever
        // error object arrived.
        LoginController.logout(null, onError)
        ServerTestSupport.waitFor { errors.size == 2 }
        assertEquals(Triple(401, errors[1].second, false), errors[1])
    }

    @Test
    fun registrationAndNewPassword() {
        var done = 0
        RegisterController.register("dora@example.org", "Spring-2024", "Spring-2024", { done++ }, onError)
        ServerTestSupport.waitFor { done == 1 }
        // Registering the same address again and asking a reset for an unknown address are two
        // failures, awaited together.
        RegisterController.register("dora@example.org", "Spring-2024", "Spring-2024", { done++ }, onError)
        PasswordController.triggerForgotPassword("nobody@example.org", { done++ }, onError)
        ServerTestSupport.waitFor { errors.size == 2 }
        PasswordController.triggerForgotPassword("anna@example.org", { done++ }, onError)
        ServerTestSupport.waitFor { done == 2 }
        // The reset token is read back from the mail the server recorded for that address.
        val token = server.mailedToken("anna@example.org")
        PasswordController.sendNewPassword(token, "Autumn-2024", "Autumn-2024", { done++ }, onError)
        ServerTestSupport.waitFor { done == 3 }
        // Reusing the consumed token must fail, giving the third error.
        PasswordController.sendNewPassword(token, "Autumn-2024", "Autumn-2024", { done++ }, onError)
        ServerTestSupport.waitFor { errors.size == 3 }

        // The three codes sorted are 404, 404 and 409, whatever order they arrived in.
        assertEquals(listOf(404, 404, 409), errors.map { it.first }.sorted())
        // The new password now logs in.
        login("anna@example.org", "Autumn-2024")
        assertTrue(UserManager.isLoggedIn())
    }

    @Test
    fun mailChangeTokenValidationAndAccount() {
        login("anna@example.org", "Summer-2024")
        var mail: MailResponse? = null
        TokenController.changeMail("berg@example.org", { mail = it }, onError)
        ServerTestSupport.waitFor { mail != null }
        val token = server.mailedToken("berg@example.org")
        // Both validations write the same variable; the wait needs the valid token's deep link and
        // the unknown token's error.
        TokenController.validateToken(TokenValidationRequest("mail", token), { mail = it }, onError)
        TokenController.validateToken(TokenValidationRequest("mail", "unknown"), { mail = it }, onError)
        ServerTestSupport.waitFor { mail!!.generatedDeepLink != null && errors.size == 1 }
        // The deep link has the form type/token/address.
        assertEquals("mail/$token/berg@example.org", mail!!.generatedDeepLink)
        assertEquals(404, errors[0].first)

        var changed = false
        AccountController.changeAccountData(AccountChangeData("berg@example.org"), { changed = true }, onError)
        ServerTestSupport.waitFor { changed }
        assertEquals("berg@example.org", UserPreferences.getProfile()!!.personEmail)
        // After deletion the user is logged out, so the later change and delete both fail; with
        // the unknown token's 404 the sorted codes are 401, 401, 404.
        AccountController.deleteAccount(onError)
        ServerTestSupport.waitFor { !UserManager.isLoggedIn() }
        AccountController.changeAccountData(AccountChangeData("x@example.org"), {}, onError)
        AccountController.deleteAccount(onError)
        ServerTestSupport.waitFor { errors.size == 3 }
        assertEquals(listOf(401, 401, 404), errors.map { it.first }.sorted())
    }

    @Test
    fun aLeadThatCannotBeSentForAnotherReasonReachesTheErrorHandlerAsZeroNullFalse() {
        // With the server stopped while a network is still reported, the failure reaches onError
        // as (0, null, false).
        server.stop()
        LeadController.createLead("103", {}, onError)
        ServerTestSupport.waitFor { errors.size == 1 }
        assertEquals(listOf(Triple(0, null, false)), errors)
    }

    @Test
    fun noInternetReachesTheErrorHandlersAsZeroNullTrue() {
        server.stop()
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network every controller reports no internet; all eleven calls below must
        // end in (0, null, true).
        shadowOf(manager).setActiveNetworkInfo(null)
        LoginController.login("anna@example.org", "Summer-2024", {}, onError)
        LoginController.logout(null, onError)
        RegisterController.register("a@example.org", "p", "p", {}, onError)
        PasswordController.sendNewPassword("t", "p", "p", {}, onError)
        PasswordController.triggerForgotPassword("a@example.org", {}, onError)
        TokenController.changeMail("a@example.org", {}, onError)
        TokenController.validateToken(TokenValidationRequest("mail", "t"), {}, onError)
        AccountController.changeAccountData(AccountChangeData("a@example.org"), {}, onError)
        AccountController.deleteAccount(onError)
        LeadController.createLead("103", {}, onError)
        ChatController.sendChatMessage("103", 1, "Hi", { _, _ -> }, onError)
        ServerTestSupport.waitFor { errors.size == 11 }

        assertEquals(List(11) { Triple(0, null, true) }, errors)
    }
}
