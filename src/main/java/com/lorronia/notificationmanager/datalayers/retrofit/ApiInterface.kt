/*
 * Declares the Retrofit calls for fetching ads by app key and for reading and posting consent
 * choices; each method returns a Call that the caller still has to execute or enqueue.
 */
package com.lorronia.notificationmanager.datalayers.retrofit

import com.common.module.model.AdDataResponse
import com.common.module.model.Consent
import com.common.module.model.ConsentResponse
import java.util.HashMap
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiInterface {
    @GET("/app/getAds")
    fun getServerAdsUsingAppKey(
        @Query("appKey") appKey: String,
    ): Call<AdDataResponse>

    /**
     * Each map entry is sent as a separate query parameter.
     */
    @GET("/consent/privacy-policy")
    fun getConsent(
        @QueryMap params: HashMap<String?, Any?>,
    ): Call<Consent>

    /**
     * Without a leading slash this path resolves under the base URL's path, whereas the two GET
     * paths start from the host root.
     */
    @POST("consent/policy-button")
    fun postSelection(
        @Body body: HashMap<String?, Any?>,
    ): Call<ConsentResponse>
}
