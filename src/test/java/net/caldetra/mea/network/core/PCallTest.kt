/*
 * Robolectric tests of how PCall hands the outcome of a request from NetworkController.api to the
 * callbacks registered before enqueue. The pre-success hook runs first, and its return value
 * becomes the body that onSuccess sees. An HTTP error goes to onError with a parsed PError, and a
 * request that gets no response goes to onExecutionError with an eExecutionError. Delivery is
 * asynchronous, so each test blocks in ServerTestSupport.waitFor until a callback has written the
 * local it checks.
 */
package net.caldetra.mea.network.core

import android.content.Context
import android.net.ConnectivityManager
import net.caldetra.mea.ServerTest
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.model.refac.PError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PCallTest : ServerTest() {

    @Test
    fun successBodyReachesOnSuccessAfterPreSuccess() {
        val steps = ArrayList<String>()
        var body: String? = null
        val call = PCall(NetworkController.api.fetchConvention())
        // The hook's result replaces the data passed on: appending "!" lets the later assertion
        // prove that onSuccess got the transformed body, not the raw file.
        call.onPreSuccess { code, data -> steps.add("pre $code"); data + "!" }
        call.onSuccess { code, data -> steps.add("success $code"); body = data }
        call.enqueue()
        ServerTestSupport.waitFor { body != null }

        assertEquals(listOf("pre 200", "success 200"), steps)
        assertEquals(String(File("stubs/data/conventions.json").readBytes()) + "!", body)
    }

    @Test
    fun httpErrorReachesOnErrorWithParsedError() {
        var result: Pair<Int, PError?>? = null
        val call = PCall(NetworkController.api.fetchGlobalProfile())
        // Writing -1 here turns a wrongly routed 401 into a failed code assertion instead of a
        // timeout in waitFor.
        call.onSuccess { _, _ -> result = Pair(-1, null) }
        call.onError { code, error, _ -> result = Pair(code, error) }
        call.enqueue()
        ServerTestSupport.waitFor { result != null }

        assertEquals(401, result!!.first)
        assertEquals("no session", result!!.second!!.message)
        // The same HTTP code is also kept on the call itself, in errorResult.
        assertEquals(401, call.errorResult!!.httpCode)
    }

    @Test
    fun failureToConnectReachesOnExecutionError() {
        // The first call expects SERVER_ERROR because the server is stopped while a network is
        // still reported; the second expects NO_INTERNET once the active network info is cleared.
        server.stop()
        val errors = ArrayList<eExecutionError>()
        val first = PCall(NetworkController.api.fetchConvention())
        first.onExecutionError { errors.add(it) }
        first.enqueue()
        ServerTestSupport.waitFor { errors.size == 1 }

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        val second = PCall(NetworkController.api.fetchConvention())
        second.onExecutionError { errors.add(it) }
        second.enqueue()
        ServerTestSupport.waitFor { errors.size == 2 }

        assertEquals(listOf(eExecutionError.SERVER_ERROR, eExecutionError.NO_INTERNET), errors)
    }

    @Test
    fun forceEnqueueRunsAnExecutedCallAgainAndEnqueueDoesNot() {
        var count = 0
        val call = PCall(NetworkController.api.fetchConvention())
        call.onSuccess { _, _ -> count++ }
        call.enqueue()
        ServerTestSupport.waitFor { count == 1 }
        // A plain enqueue of a call that has already run is expected to send nothing, while
        // enqueue(true) sends again; a request count of 2 shows the plain call added no request.
        call.enqueue()
        call.enqueue(true)
        ServerTestSupport.waitFor { count == 2 }

        assertEquals(2, count)
        assertEquals(2, server.mockWebServer.requestCount)
    }
}
