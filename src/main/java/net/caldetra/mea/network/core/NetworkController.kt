package net.caldetra.mea.network.core

import net.caldetra.mea.controll.Controller
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.user.UserPreferences
import net.caldetra.mea.util.Mapper
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs the app's calls off the main thread (PCall delivers their callbacks on the main looper) and
 * holds the Retrofit interfaces of the CMS (`api`) and the market server (`marketApi`).
 */
object NetworkController {

    private val executor: ExecutorService = Executors.newFixedThreadPool(4)

    private var cmsBaseUrl = ""
    private var cmsApi: MeaApi? = null
    private var marketBaseUrl = ""
    private var mApi: MarketApi? = null

    /** Calls of a logged-in user carry the session, as the CMS's file links do. */
    private val sessionInterceptor = Interceptor { chain ->
        val request = chain.request()
        if (UserManager.isLoggedIn()) {
            val url = request.url().newBuilder().addQueryParameter("session", UserPreferences.getSessionIdentifier()).build()
            chain.proceed(request.newBuilder().url(url).build())
        } else {
            chain.proceed(request)
        }
    }

    /** The CMS's API at Endpoints.C_BASE_URL; rebuilt when the setting changes. */
    val api: MeaApi
        @Synchronized get() {
            if (cmsApi == null || cmsBaseUrl != Endpoints.C_BASE_URL) {
                cmsBaseUrl = Endpoints.C_BASE_URL
                cmsApi = retrofit("$cmsBaseUrl/conference/api/",
                        RestClient.getClient().getHttpClient().newBuilder().addInterceptor(sessionInterceptor).build()).create(MeaApi::class.java)
            }
            return cmsApi!!
        }

    /** The market server's API at Endpoints.M_BASE_URL. */
    val marketApi: MarketApi
        @Synchronized get() {
            if (mApi == null || marketBaseUrl != Endpoints.M_BASE_URL) {
                marketBaseUrl = Endpoints.M_BASE_URL
                mApi = retrofit("$marketBaseUrl/", RestClient.getClient().getHttpClient()).create(MarketApi::class.java)
            }
            return mApi!!
        }

    private fun retrofit(baseUrl: String, client: OkHttpClient) = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Mapper.gson))
            .build()

    /**
     * Runs a call that has not run yet; a call that already ran is left alone.
     */
    fun enqueue(call: PCall<*>) {
        if (!call.alreadyExecuted) {
            submit(call)
        }
    }

    /**
     * Runs the call in any case: one that already ran is prepared to run again.
     */
    fun forceEnqueue(call: PCall<*>) {
        if (call.alreadyExecuted) {
            call.initForReUse()
        }
        submit(call)
    }

    private fun submit(call: PCall<*>) {
        call.addTime = System.currentTimeMillis()
        executor.execute {
            call.startTime = System.currentTimeMillis()
            try {
                call.execute()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            call.endTime = System.currentTimeMillis()
        }
    }

    /** Client and server errors (4xx, 5xx) reach a call's error callback. */
    fun isStandardHttpError(code: Int): Boolean = code in 400..599

    /** No HTTP code is handled centrally, so every standard error goes to the call's own callback. */
    fun hasDynamicHttpError(code: Int): Boolean = false

    /** The app's version name, which the market server checks. */
    fun appVersion(): String {
        val app = Controller.getInstance().currentApplication
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }
}
