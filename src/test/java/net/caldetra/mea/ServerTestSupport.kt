package net.caldetra.mea

import net.caldetra.mea.model.refac.profile.ProfileResponse
import net.caldetra.mea.network.core.NetworkController
import net.caldetra.mea.stubs.MeaServer
import net.caldetra.mea.user.UserPreferences
import net.caldetra.mea.util.Mapper
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app and the server stand-in for a test, and waits on the main looper for callbacks.
 */
object ServerTestSupport {

    fun start(): MeaServer {
        AppProcess.start()
        return MeaServer().start()
    }

    /** Logs in at the server as the log-in screen would and keeps the session. */
    fun login(email: String, password: String) {
        val answer = NetworkController.api.login(email, password).execute().body()
        UserPreferences.setSessionIdentifier(Mapper.gson.fromJson(answer, ProfileResponse::class.java).identifier)
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }
}

/** A test against the server stand-in: the app and the server start before each test; the server stops after it. */
abstract class ServerTest {

    protected lateinit var server: MeaServer

    @Before
    fun startServer() {
        server = ServerTestSupport.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }
}
