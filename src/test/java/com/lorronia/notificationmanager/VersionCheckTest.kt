/*
 * Checks the store version lookup: MainActivity shows one update dialog when the store version is
 * newer, PlayStoreChecker reads its base address from the STORE_BASE_URL preference and is pointed
 * at a local StubServer serving a JSON file, and VersionComparator is called directly on
 * PackageInfo objects built here. Results arrive asynchronously, so every check is followed by
 * AppHost.idle before anything is read.
 */
package com.lorronia.notificationmanager

import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import app.version.PlayStoreChecker
import app.version.PlayStoreVersionListener
import app.version.VersionComparator
import com.common.module.storage.AppPref
import com.google.gson.JsonParser
import com.lorronia.notificationmanager.activities.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** The store page check (PlayStoreChecker, VersionCheckTask, VersionComparator) and its dialog. */
@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHost.boot()

    private fun updateDialogs() = ShadowDialog.getShownDialogs().filter { it.findViewById<View?>(R.id.tvUpdateNow) != null }

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { AppHost.idle() }

    /**
     * installedAt becomes lastUpdateTime, which only matters when the comparator falls back to the
     * store date.
     */
    private fun info(version: String, pkg: String = app.packageName, installedAt: Long = 0) =
        PackageInfo().apply { packageName = pkg; versionName = version; lastUpdateTime = installedAt }

    @Test
    fun updateOfferedForNewerStoreVersionOnly() {
        val home = home()
        val dialog = updateDialogs().single()
        assertEquals(app.getString(R.string.new_version) + "2.1.0", dialog.findViewById<TextView>(R.id.tvAppVersion).text.toString())
        dialog.findViewById<View>(R.id.tvUpdateNow).performClick()
        // Update Now opens the store page for this package and finishes the home screen.
        assertEquals("market://details?id=${app.packageName}", shadowOf(home).nextStartedActivity.dataString)
        assertTrue(home.isFinishing)
        // With the installed version raised to 2.1.0, a second home screen adds no update dialog,
        // so the count stays at one.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.1.0"
        home()
        assertEquals(1, updateDialogs().size)
    }

    @Test
    fun checkerReportsEachOutcome() {
        val data = JsonParser().parse(File("stubs/data.json").readText()).asJsonObject
        // Adds a store entry whose version is the text Varies with device; the edited data is
        // written to a temp file for the server.
        data.getAsJsonObject("store").add("varies.app", JsonParser().parse("""{"currentVersion": "Varies with device", "updated": "May 1, 2024"}"""))
        val server = StubServer.start(File.createTempFile("data", ".json").apply { writeText(data.toString()) }.toPath())
        val results = mutableListOf<String>()
        // Four lookups: this app, the varies entry, a package absent from the data, and this app
        // against a closed local port. The expected results show the varies text read as 0 but
        // still offering an update, and the last two returning an empty version with Unpublished
        // or NetworkError in the date slot.
        for ((pkg, url) in listOf(app.packageName to server.baseUrl(), "varies.app" to server.baseUrl(),
                "unknown.app" to server.baseUrl(), app.packageName to "http://127.0.0.1:1/")) {
            AppPref.getInstance().setValue("STORE_BASE_URL", url)
            PlayStoreChecker(app).startCheck(info("1.0", pkg), object : PlayStoreVersionListener {
                override fun onVersionResult(installedInfo: PackageInfo, playStoreVersion: String?, playStoreDate: String?, mayUpdate: Boolean) {
                    results += "$playStoreVersion|$playStoreDate|$mayUpdate"
                }
            })
            AppHost.idle(1000)
        }
        server.stop()
        assertEquals(listOf("2.1.0|01 May 2024|true", "0|01 May 2024|true", "|Unpublished|false", "|NetworkError|false"), results)
    }

    @Test
    fun comparatorRules() {
        // Versions compare by numeric parts, so 1.10 is above 1.9 and 1.2.1 above 1.2; a store
        // version of 0 falls back to the store date, offering an update only to an app last
        // updated before it.
        fun newer(installed: String, store: String, updated: String? = null, installedAt: Long = 0) =
            VersionComparator.isUpdateAvailable(app, info(installed, installedAt = installedAt), store, updated)
        assertFalse(newer("1.2", "1.2"))
        assertTrue(newer("1.0", "1.1"))
        assertFalse(newer("1.2", "1.1"))
        assertTrue(newer("1.0", "2"))
        assertTrue(newer("1.9", "1.10"))
        assertFalse(newer("1.10", "1.9"))
        assertTrue(newer("1.2", "1.2.1"))
        assertTrue(newer("1.2.1", "1.3"))
        assertFalse(newer("2.0", "1.9.9"))
        assertTrue(newer("1.0", "0", "01 May 2024"))
        assertFalse(newer("1.0", "0", "01 May 2024", System.currentTimeMillis()))
    }
}
