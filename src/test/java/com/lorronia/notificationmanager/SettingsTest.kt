/*
 * Opens SettingActivity under Robolectric with chosen AppPref flags and checks where each row
 * leads: a dialog, recognised by a view id only its layout has, a started activity, or a WebView
 * page. Before each test AppHost.boot runs and the AppSettings consent value is cleared, so the
 * privacy and consent rows start without one.
 */
package com.lorronia.notificationmanager

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import app.dialog.AppSettings
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.lorronia.notificationmanager.activities.LicenseDetailActivity
import com.lorronia.notificationmanager.activities.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings rows, the licences screen and the privacy policy from the consent server. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() {
        AppHost.boot()
        AppSettings.consent = null
    }

    /**
     * Flags are only ever set to true here, before the activity is built, so its first layout sees
     * them; they persist for the rest of the test, which is why later steps turn some off by hand.
     */
    private fun settings(vararg flags: String): SettingActivity {
        flags.forEach { AppPref.getInstance().setValue(it, true) }
        return Robolectric.buildActivity(SettingActivity::class.java).setup().get().also { AppHost.idle(300) }
    }

    /**
     * Returns the latest dialog shown, which for a row that starts an activity may be an older one
     * or null.
     */
    private fun SettingActivity.tap(id: Int): Dialog? {
        findViewById<View>(id).performClick()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun rowsOpenUpdateLicencesRateShareAndBuy() {
        val s = settings("IS_FROM_PLAY_STORE")
        assertNotNull(s.tap(R.id.llCheckUpdate)!!.findViewById(R.id.tvUpdateNow))
        assertNotNull(s.tap(R.id.llRateApp)!!.findViewById(R.id.tvRateNow))
        assertNotNull(s.tap(R.id.llInApp)!!.findViewById(R.id.tvBuy))
        s.tap(R.id.llLicenses)
        assertEquals(LicenseDetailActivity::class.java.name, shadowOf(s).nextStartedActivity.component?.className)
        s.tap(R.id.llShareApp)
        // The share chooser carries the real share intent in EXTRA_INTENT; the store link with
        // this package id must appear exactly once in its text.
        val share = shadowOf(s).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(1, Regex("id=${s.packageName}").findAll(share.getStringExtra(Intent.EXTRA_TEXT)!!).count())
    }

    @Test
    fun licencesShowTheAssetPage() {
        val a = Robolectric.buildActivity(LicenseDetailActivity::class.java).setup().get()
        assertEquals("file:///android_asset/license/licenses.html", shadowOf(a.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl)
    }

    @Test
    fun privacyPolicyOpensTheServersUrl() {
        val s = settings()
        s.tap(R.id.llPrivacy)
        // The privacy address arrives asynchronously, so the test idles before reading the started
        // activity, then builds the policy screen from that same intent.
        AppHost.idle()
        val next = shadowOf(s).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, next.component?.className)
        val page = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, next).setup().get()
        assertEquals("https://consent.example/privacy-policy", shadowOf(page.findViewById<WebView>(R.id.wvPrivacyPolicy)).lastLoadedUrl)
    }

    @Test
    fun consentRowOnlyForEeaStoreUsersWithAds() {
        val eea = settings("IS_FROM_PLAY_STORE", "EEA_USER", "ADS_CONSENT_SET_KEY")
        assertEquals(View.VISIBLE, eea.findViewById<View>(R.id.llConsent).visibility)
        eea.tap(R.id.llConsent)
        AppHost.idle()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvNonPersonalize))
        // REMOVE_ADS_KEY hides the row even though the EEA and consent flags are still true from
        // the first activity; with EEA_USER off it stays hidden too.
        assertEquals(View.GONE, settings("REMOVE_ADS_KEY").findViewById<View>(R.id.llConsent).visibility)
        AppPref.getInstance().setValue("EEA_USER", false)
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", false)
        assertEquals(View.GONE, settings().findViewById<View>(R.id.llConsent).visibility)
    }

    @Test
    fun offlineRowsShowTheConnectionDialog() {
        val s = settings("IS_FROM_PLAY_STORE", "EEA_USER", "ADS_CONSENT_SET_KEY")
        // A null active network makes the app see no connection.
        shadowOf(s.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Each row should show a closable connection dialog instead of acting: three dialogs in
        // all and no activity started.
        for (row in listOf(R.id.llPrivacy, R.id.llConsent, R.id.llInApp)) {
            s.tap(row)!!.findViewById<View>(R.id.ivClose).performClick()
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        assertEquals(3, ShadowDialog.getShownDialogs().size)
        assertNull(shadowOf(s).nextStartedActivity)
    }
}
