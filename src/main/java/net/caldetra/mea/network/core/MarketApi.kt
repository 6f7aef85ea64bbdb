/*
 * Each method returns a Retrofit Call that does nothing until executed;
 * NetworkController.marketApi supplies the implementation, without the session interceptor used
 * for the CMS.
 */
package net.caldetra.mea.network.core

import net.caldetra.mea.model.refac.market.Codes
import net.caldetra.mea.model.refac.market.EventCode
import net.caldetra.mea.model.refac.market.Instance
import net.caldetra.mea.model.refac.market.StatusInformation
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.ArrayList

/**
 * The market server's API, under Endpoints.M_BASE_URL.
 */
interface MarketApi {

    /**
     * Kotlin evaluates the default anew on each call, reading the installed version name.
     */
    @GET("version")
    fun fetchVersion(@Query("version") version: String = NetworkController.appVersion()): Call<StatusInformation>

    @POST("instances")
    fun fetchInstances(@Body codes: Codes): Call<ArrayList<Instance>>

    @POST("instances/redeem")
    fun redeemEventCode(@Body code: EventCode): Call<Instance>
}
