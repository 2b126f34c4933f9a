package com.common.module.model

/** The ad server's answer to GET /app/getAds (Gson model; stored as JSON in the app's file). */
class AdDataResponse {
    var data: List<AdsData>? = null
    var changeStatus: ChangeStatus? = null
    private var isError: Boolean? = null

    /**
     * A missing or null field counts as no error.
     */
    fun isError(): Boolean = isError == true

    class AdsData {
        /**
         * Elements are untyped, so Gson fills them with its generic maps, lists and primitives.
         */
        private var adsOfThisCategory: List<Any>? = null

        fun getAdsOfThisCategory(): List<Any>? = adsOfThisCategory
    }

    class ChangeStatus {
        var appLogo: String? = null
        var description: String? = null
        var buttonText: String? = null
        var playStoreUrl: String? = null
    }
}
