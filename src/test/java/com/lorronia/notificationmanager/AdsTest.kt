/*
 * Robolectric tests of AdsManager and AppOpenManager. Each test restarts the host with
 * AppHost.boot, sets AppPref flags through set, and opens SettingActivity or MainActivity. It then
 * checks the rlAds container, the AdRequest that adRequest builds, whether the main looper holds
 * queued work, and which app-open ad object is held.
 */
package com.lorronia.notificationmanager

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.ads.AppOpenManager
import app.dialog.AdsManager
import com.common.module.storage.AppPref
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.lorronia.notificationmanager.activities.MainActivity
import com.lorronia.notificationmanager.activities.SettingActivity
import com.lorronia.notificationmanager.application.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Banners, interstitials and the app-open ad on resume, through the ad SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() = AppHost.boot()

    private fun set(key: String, value: Boolean = true) = AppPref.getInstance().setValue(key, value)

    /**
     * Builds SettingActivity through setup, then runs the looper for 300 ms so its answers and ad
     * calls can arrive.
     */
    private fun settings() = Robolectric.buildActivity(SettingActivity::class.java).setup().also { AppHost.idle(300) }

    @Test
    fun bannerShownOnceConsentIsSettled() {
        // No flag is set here; the banner must still be present and visible after settings starts.
        val ads = settings().get().findViewById<ViewGroup>(R.id.rlAds)
        assertTrue(ads.getChildAt(0) is AdView)
        assertEquals(View.VISIBLE, ads.visibility)
    }

    @Test
    fun bannerNeedsConsentAndIsHiddenOnceAdsRemoved() {
        set("ADS_CONSENT_SET_KEY")
        val a = settings().get()
        val box = FrameLayout(a)
        set("ADS_CONSENT_SET_KEY", false)
        AdsManager.loadBanner(a, box)
        assertEquals(0, box.childCount)
        set("REMOVE_ADS_KEY")
        // With REMOVE_ADS_KEY set, the container is hidden before any request is built.
        AdsManager.loadBanner(a, box)
        assertEquals(View.GONE, box.visibility)
    }

    @Test
    fun nonPersonalisedChoiceAddsNpaExtras() {
        set("ADS_CONSENT_SET_KEY")
        // Reaches the private adRequest and AdRequest's networkExtras map by reflection; with
        // consent only, the map is empty, and with SHOW_NON_PERSONALIZE_ADS_KEY it holds the
        // AdMobAdapter bundle with npa "1".
        val request = AdsManager::class.java.getDeclaredMethod("adRequest").apply { isAccessible = true }
        val extras = AdRequest::class.java.getDeclaredField("networkExtras").apply { isAccessible = true }
        assertTrue((extras.get(request.invoke(AdsManager)) as Map<*, *>).isEmpty())
        set("SHOW_NON_PERSONALIZE_ADS_KEY")
        val npa = (extras.get(request.invoke(AdsManager)) as Map<*, *>)[AdMobAdapter::class.java] as Bundle
        assertEquals("1", npa.getString("npa"))
    }

    @Test
    fun interstitialRequestedOnlyWithConsentAndAds() {
        val a = settings().get()
        AdsManager.showInterstitial(a)
        // A queued main-looper task is taken as a started load; once REMOVE_ADS_KEY is set,
        // adRequest returns null and nothing is queued.
        assertFalse(looper.isIdle)
        AppHost.idle(300)
        set("REMOVE_ADS_KEY")
        AdsManager.showInterstitial(a)
        assertTrue(looper.isIdle)
    }

    @Test
    fun bannerShownOnHomeOnceConsentIsGiven() {
        set("IS_FROM_PLAY_STORE")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.idle()
        val ads = home.findViewById<ViewGroup>(R.id.rlAds)
        assertEquals(View.GONE, ads.visibility)
        // Clicks tvContinue on the shown dialog that has it, and there must be exactly one such
        // dialog.
        ShadowDialog.getShownDialogs().single { it.findViewById<View?>(R.id.tvContinue) != null }.findViewById<View>(R.id.tvContinue).performClick()
        // The next layout pass, which the home screen waits for before it sizes the banner.
        home.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(ads.getChildAt(0) is AdView)
        assertEquals(View.VISIBLE, ads.visibility)
    }

    @Test
    fun appOpenAdLoadsOnReturnToTheAppThenShowsOnTheNext() {
        set("IS_FROM_PLAY_STORE")
        set("ADS_CONSENT_SET_KEY")
        val c = settings()
        val manager = AppOpenManager.getInstance(BaseApplication.instance)!!
        assertFalse(manager.isAdAvailable)
        // Stops the screen, lets a second pass and restarts it, as when the user leaves the app
        // and comes back.
        fun leaveAndReturn() {
            c.pause().stop()
            looper.idleFor(Duration.ofSeconds(1))
            c.restart().resume()
        }
        leaveAndReturn()
        AppHost.idle(300)
        assertTrue(manager.isAdAvailable)
        // appOpenAd is static, so it is read with a null receiver; AppHost.boot also nulls it.
        val ad = AppOpenManager::class.java.getDeclaredField("appOpenAd").apply { isAccessible = true }
        val loaded = ad.get(null)
        leaveAndReturn()
        AppHost.idle(300)
        // The held ad object must have changed after the second return, while an ad is still
        // available.
        assertNotSame(loaded, ad.get(null))
        assertTrue(manager.isAdAvailable)
        // A screen that closes behind the one in front leaves the ad a screen to show on.
        val next = ad.get(null)
        settings()
        c.pause().stop().destroy()
        // Runs after the first screen is destroyed while the second stays, then expects the held
        // ad to be replaced.
        manager.showAdIfAvailable(true, true, true, false)
        AppHost.idle(300)
        assertNotSame(next, ad.get(null))
    }
}
