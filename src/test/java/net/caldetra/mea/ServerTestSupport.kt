package net.caldetra.mea

import net.caldetra.mea.controll.Controller
import net.caldetra.mea.stubs.MeaServer
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the server stand-in for a test, and waits on the main looper for callbacks.
 */
object ServerTestSupport {

    fun start(): MeaServer {
        Controller.getInstance().initEnvironment()
        return MeaServer().start()
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }
}
