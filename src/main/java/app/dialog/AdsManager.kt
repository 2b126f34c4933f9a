package app.dialog

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.common.module.storage.AppPref
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.lorronia.notificationmanager.datalayers.serverad.OnAdLoaded

/** The ads of every screen: set-up, banners and interstitials, through the ad SDK. */
object AdsManager {

    private const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    /**
     * Given a Boolean default, getValue returns a non-null Boolean, so the !! cannot fail here.
     */
    private fun isSet(key: String): Boolean = AppPref.getInstance().getValue(key, false)!!

    /** Null once ads are removed or while consent is not set: no request is made then. */
    private fun adRequest(): AdRequest? {
        // Removed ads win over any consent state; without consent recorded, no request is built at
        // all.
        if (isSet("REMOVE_ADS_KEY") || !isSet("ADS_CONSENT_SET_KEY")) return null
        if (!isSet("SHOW_NON_PERSONALIZE_ADS_KEY")) return AdRequest.Builder().build()
        val extras = Bundle()
        // The "npa" extra set to "1" asks the network for non-personalised ads.
        extras.putString("npa", "1")
        return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
    }

    fun initialize(activity: Activity) {
        if (!isSet("REMOVE_ADS_KEY")) MobileAds.initialize(activity)
    }

    /**
     * Shows a banner in [adContainer]: a medium rectangle, or the smaller banner when [inline].
     * [onAdLoaded] hears whether it loaded. The container is hidden once ads are removed.
     */
    fun loadBanner(
        activity: Activity,
        adContainer: ViewGroup,
        onAdLoaded: OnAdLoaded? = null,
        inline: Boolean = false,
    ) {
        // The remove-ads check comes first so the container is hidden; a missing-consent return
        // leaves the container as it was.
        if (isSet("REMOVE_ADS_KEY")) {
            adContainer.visibility = View.GONE
            return
        }
        val request = adRequest() ?: return
        val adView = AdView(activity)
        adView.setAdSize(if (inline) AdSize.BANNER else AdSize.MEDIUM_RECTANGLE)
        adView.setAdUnitId(AD_UNIT_ID)
        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                onAdLoaded?.adLoad(true)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                onAdLoaded?.adLoad(false)
            }
        })
        // Clearing first keeps repeated calls from stacking banners in one container.
        adContainer.removeAllViews()
        adContainer.addView(adView)
        adContainer.visibility = View.VISIBLE
        adView.loadAd(request)
    }

    /** Loads an interstitial and shows it once loaded. */
    fun showInterstitial(activity: Activity) {
        val request = adRequest() ?: return
        // A failed load overrides nothing here, so nothing is shown and no retry is made.
        InterstitialAd.load(activity, AD_UNIT_ID, request, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                ad.show(activity)
            }
        })
    }
}
