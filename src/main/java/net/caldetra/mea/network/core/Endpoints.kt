package net.caldetra.mea.network.core

/**
 * Base URLs of the CMS and the market server. The setting points at this machine (loopback);
 * a test or the start points it at the running server.
 */
object Endpoints {
    var C_BASE_URL: String = "http://127.0.0.1:8080"
    var M_BASE_URL: String = "http://127.0.0.1:8080/market"
}
