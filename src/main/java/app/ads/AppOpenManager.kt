package app.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.utils.logging.AdEventLogger
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.lorronia.notificationmanager.application.BaseApplication
import java.util.Date

/** Loads and shows App Open Ads.  */
class AppOpenManager(
    private val myApplication: BaseApplication,
) : Application.ActivityLifecycleCallbacks {
    private var loadTime: Long = 0
    private var currentActivity: Activity? = null

    /**
     * Loads an ad when the first three flags are all set.
     */
    fun loadAd(isFromPlayStore: Boolean, isResume: Boolean, isConsentSet: Boolean, isNonPersonalized: Boolean) {
        // All three flags must be true; isNonPersonalized only chooses the request
        // type.
        if (isFromPlayStore && isResume && isConsentSet) {
            // Do not load another ad while an unused one is available.
            if (isAdAvailable) {
                return
            }
            val loadCallback: AppOpenAd.AppOpenAdLoadCallback =
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        super.onAdLoaded(ad)
                        appOpenAd = ad
                        // The load time stamped here drives the 4-hour expiry check in
                        // isAdAvailable.
                        loadTime = Date().time
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        AdEventLogger.log("resume", "AdshowFail")
                    }
                }
            val request: AdRequest = getAdRequest(isNonPersonalized)
            AppOpenAd.load(
                myApplication, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback,
            )
        }
    }

    private fun getAdRequest(isNonPersonalized: Boolean): AdRequest {
        val extraBundle = Bundle()
        // "npa" = "1" asks AdMob for non-personalized ads; it is attached only when
        // isNonPersonalized is true.
        extraBundle.putString("npa", "1")
        val adRequest: AdRequest
        if (isNonPersonalized) {
            adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extraBundle).build()
        } else {
            adRequest = AdRequest.Builder().build()
        }
        return adRequest
    }

    /** Check if ad was loaded less than n hours ago.  */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // loadTime starts at 0, so with no ad loaded the difference is huge; isAdAvailable also
        // checks appOpenAd for null.
        val dateDifference: Long = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        // For example, numHours = 4 gives a limit of 14,400,000 ms.
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /** Check if ad exists and can be shown.  */
    val isAdAvailable: Boolean
        get() = appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)

    /**
     * Shows the ad if one is available and none is already showing, otherwise loads one.
     */
    fun showAdIfAvailable(isFromPlayStore: Boolean, isResume: Boolean, isConsentSet: Boolean, isNonPersonalized: Boolean) {
        if (isFromPlayStore && isResume && isConsentSet) {
            if (!isShowingAd && isAdAvailable) {
                AdEventLogger.log("resume", "AdshowAvail")

                val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable is false.
                        appOpenAd = null
                        // Clearing the flag and reference first lets loadAd below start a fresh
                        // load instead of returning early.
                        isShowingAd = false

                        loadAd(isFromPlayStore, isResume, isConsentSet, isNonPersonalized)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // The spent ad is dropped so the next resume loads a fresh one.
                        appOpenAd = null
                    }

                    override fun onAdShowedFullScreenContent() {
                        isShowingAd = true
                    }
                }

                // Throws if no activity is currently tracked, for example after
                // onActivityDestroyed cleared it.
                appOpenAd!!.show(currentActivity!!)
                // The callback is set after show() is called.
                appOpenAd?.fullScreenContentCallback = fullScreenContentCallback
            } else {
                loadAd(isFromPlayStore, isResume, isConsentSet, isNonPersonalized)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // Both started and resumed update the activity, so show() targets the latest foreground
        // one.
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Clears the reference only when the tracked activity itself is destroyed.
        if (currentActivity === activity) currentActivity = null
    }

    companion object {

        /**
         * Holds the application context only, which lives as long as the process.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: AppOpenManager? = null

        /** Keep track of whether an app open ad is showing.  */
        private var isShowingAd: Boolean = false

        /**
         * Returns the shared instance, creating it on first use.
         */
        fun getInstance(baseApplication: BaseApplication): AppOpenManager? {
            if (instance == null) {
                instance = AppOpenManager(baseApplication)
            }
            return instance
        }

        /**
         * Kept in the companion so the loaded ad and the showing flag are shared across all
         * instances.
         */
        private var appOpenAd: AppOpenAd? = null

    }

    init {
        // Registering here means constructing the object also starts activity tracking;
        // getInstance ensures this happens only once.
        this.myApplication.registerActivityLifecycleCallbacks(this)
    }
}
