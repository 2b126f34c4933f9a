/*
 * Drives the consent flow of SettingActivity and SplashActivity under Robolectric, with
 * AppHost.server as the consent server, which keeps the posted choices. open clears three AppPref
 * flags, sets IS_FROM_PLAY_STORE, optionally stores a status in the consent SDK, then builds
 * SettingActivity. When no status is preset and the install counts as from the store, a dialog
 * with the server's texts appears. The tests tap a button and check what was posted and which
 * flags were stored. Splash tests cover the privacy link and a consent server that fails.
 */
package com.lorronia.notificationmanager

import android.os.Looper
import android.widget.TextView
import com.common.module.model.Consent
import com.common.module.storage.AppPref
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.lorronia.notificationmanager.activities.MainActivity
import com.lorronia.notificationmanager.activities.SettingActivity
import com.lorronia.notificationmanager.activities.SplashActivity
import com.lorronia.notificationmanager.datalayers.retrofit.RetrofitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** Consent status from the consent SDK, the server's texts in the dialog, the choice posted and stored. */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @Before
    fun setUp() {
        AppHost.boot()
        // Choices from earlier tests would otherwise break the single() checks.
        AppHost.server.postedChoices().clear()
    }

    /**
     * Flags read as false when unset; the !! only guards the nullable return.
     */
    private fun flag(key: String) = AppPref.getInstance().getValue(key, false)!!

    private fun open(store: Boolean, status: ConsentStatus? = null) {
        // Cleared before each open, so a call never sees the flags a previous open stored.
        listOf("ADS_CONSENT_SET_KEY", "SHOW_NON_PERSONALIZE_ADS_KEY", "EEA_USER").forEach { AppPref.getInstance().setValue(it, false) }
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", store)
        // With null, the status stored in the SDK is left as it is.
        status?.let { ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(it) }
        Robolectric.buildActivity(SettingActivity::class.java).setup()
        AppHost.idle()
    }

    private fun choose(button: Int) {
        open(true)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Your privacy", dialog.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("Yes, continue to see relevant ads", dialog.findViewById<TextView>(R.id.tvContinue).text)
        dialog.findViewById<TextView>(button).performClick()
        // Gives the posted choice time to reach the server before the checks.
        AppHost.idle(500)
    }

    @Test
    fun unknownStatusShowsServerTextsAndPersonalisedChoiceIsPostedAndStored() {
        choose(R.id.tvContinue)
        // The continue button posts button1 and stores personalised ads for an EEA user.
        assertTrue(AppHost.server.postedChoices().single().contains("button1"))
        assertTrue(flag("ADS_CONSENT_SET_KEY") && flag("EEA_USER"))
        assertFalse(flag("SHOW_NON_PERSONALIZE_ADS_KEY"))
    }

    @Test
    fun nonPersonalisedChoiceIsPostedAndStored() {
        choose(R.id.tvNonPersonalize)
        // The non-personalised button posts button2 and sets the non-personalised flag.
        assertTrue(AppHost.server.postedChoices().single().contains("button2"))
        assertTrue(flag("ADS_CONSENT_SET_KEY") && flag("SHOW_NON_PERSONALIZE_ADS_KEY"))
    }

    @Test
    fun privacyLinkOnTheFirstStartLeavesTheAppRunning() {
        // Sets the store's installer package for the app before the splash starts, so the splash
        // reaches the consent dialog used below.
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        AppHost.idle()
        // Texts without a privacy URL have no page to open.
        splash.get().onPrivacyPolicy(Consent())
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        // The learn-more link opens the privacy policy URL from the server's texts as the intent's
        // data.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvLearnMore).performClick()
        assertEquals("https://consent.example/privacy-policy", shadowOf(splash.get()).nextStartedActivity.dataString)
        // Leaving for that page pauses and stops the splash but must not finish it.
        splash.pause().stop()
        assertFalse(splash.get().isFinishing)
    }

    @Test
    fun consentServerErrorOrOutageStillLeavesTheSplashForHome() {
        // A server without the consent texts answers 404; once stopped, it refuses the connection.
        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { start() }
        // Points the consent client at the bare server on its loopback port.
        AppPref.getInstance().setValue("CONSENT_BASE_URL", "http://${bare.address.hostString}:${bare.address.port}/")
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        for (stopped in listOf(false, true)) {
            if (stopped) bare.stop(0)
            // Clears RetrofitProvider's retrofitConsent so each round builds a client for the
            // current server.
            AppHost.reset(RetrofitProvider::class.java, "retrofitConsent")
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            AppHost.idle()
            // Advances the clock 16 seconds so any splash timeout runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
            // Whether the server answers 404 or refuses the connection, the splash still moves on
            // to MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun storedStatusesAndNonStoreInstallsSettleWithoutDialog() {
        // A stored non-personalised status sets all three flags without a dialog.
        open(true, ConsentStatus.NON_PERSONALIZED)
        assertTrue(flag("ADS_CONSENT_SET_KEY") && flag("SHOW_NON_PERSONALIZE_ADS_KEY") && flag("EEA_USER"))
        open(true, ConsentStatus.PERSONALIZED)
        assertTrue(flag("ADS_CONSENT_SET_KEY") && flag("EEA_USER"))
        assertFalse(flag("SHOW_NON_PERSONALIZE_ADS_KEY"))
        // Outside the store, even an unknown status only marks consent as set and leaves EEA_USER
        // false.
        open(false, ConsentStatus.UNKNOWN)
        assertTrue(flag("ADS_CONSENT_SET_KEY"))
        assertFalse(flag("EEA_USER"))
        // None of the three opens showed a dialog or posted a choice.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertTrue(AppHost.server.postedChoices().isEmpty())
    }
}
