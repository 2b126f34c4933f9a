/*
 * Lazily builds and caches Retrofit instances for the ad and consent servers, all sharing one
 * OkHttpClient with 60-second connect and read timeouts and body-level logging. Base URLs are read
 * from AppPref, with defaults, only when each instance is first built, so later pref changes have
 * no effect on a cached instance. The create methods turn a service interface such as ApiInterface
 * into a proxy whose calls go to the matching server.
 */
package com.lorronia.notificationmanager.datalayers.retrofit

import com.common.module.storage.AppPref
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class RetrofitProvider {
    companion object {
        private var retrofit: Retrofit? = null
        private var adRetrofit: Retrofit? = null
        private var retrofitConsent: Retrofit? = null
        private var okHttpClient: OkHttpClient? = null
        /**
         * The logger lambda is empty, so full request and response bodies are formatted but never
         * written anywhere.
         */
        private val loggingInterceptor: HttpLoggingInterceptor =
            HttpLoggingInterceptor { }.apply { level = HttpLoggingInterceptor.Level.BODY }

        /**
         * Builds the client on the first call and returns that same instance on every later call,
         * so all Retrofit instances share its connection pool.
         */
        private fun getHttpClient(): OkHttpClient? {
            if (okHttpClient == null) {
                val httpClient = OkHttpClient.Builder().apply {
                    connectTimeout(60, TimeUnit.SECONDS)
                    readTimeout(60, TimeUnit.SECONDS)
                    addInterceptor(loggingInterceptor)
                }
                okHttpClient = httpClient.build()
            }
            return okHttpClient
        }

        fun getRetrofit(): Retrofit? {
            // The elvis operator keeps the first built instance, so the base URL is fixed after
            // the first call.
            retrofit = retrofit ?: Retrofit.Builder()
                .baseUrl(AppPref.getInstance().getValue("ADS_BASE_URL", "http://ads.example/"))
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return retrofit
        }

        private fun retrofitForConsent(): Retrofit? {
            retrofitConsent = retrofitConsent ?: Retrofit.Builder()
                .baseUrl(AppPref.getInstance().getValue("CONSENT_BASE_URL", "http://consent.example:8081/"))
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return retrofitConsent
        }

        /**
         * Returns a proxy bound to the ads base URL held by getRetrofit.
         */
        fun <S> createService(serviceClass: Class<S>): S {
            return getRetrofit()?.create(serviceClass)!!
        }

        fun <S> createConsentService(serviceClass: Class<S>): S {
            return retrofitForConsent()?.create(serviceClass)!!
        }

        /**
         * Reads the same ADS_BASE_URL key as getRetrofit but caches a separate instance, so the
         * two can point to different hosts if the pref changes between their first builds.
         */
        private fun getAdRetrofit(): Retrofit? {
            adRetrofit = adRetrofit ?: Retrofit.Builder()
                .baseUrl(AppPref.getInstance().getValue("ADS_BASE_URL", "http://ads.example/"))
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return adRetrofit
        }

        fun <S> createAdService(serviceClass: Class<S>): S {
            return getAdRetrofit()?.create(serviceClass)!!
        }
    }
}
