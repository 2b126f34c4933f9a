/*
 * Robolectric tests of the ad server's answer: serve edits the "ads" object of stubs/data.json,
 * serves it from a new StubServer and points ADS_BASE_URL at it, and home starts MainActivity and
 * idles until the answers arrive. The checks cover the stored file, the isStatusChanged flag and
 * the hand-off from home to DemoActivity, then on to the store or back home.
 */
package com.lorronia.notificationmanager

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.dialog.AppSettings
import com.common.module.storage.AppPref
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorronia.notificationmanager.activities.DemoActivity
import com.lorronia.notificationmanager.activities.MainActivity
import com.lorronia.notificationmanager.activities.SplashActivity
import com.lorronia.notificationmanager.datalayers.retrofit.RetrofitProvider
import java.io.File
import java.time.Duration
import org.junit.After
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
import org.robolectric.annotation.Config
import stubs.StubServer

/** The ad server's answer stored in the app's file; a status change opens DemoActivity. */
@RunWith(RobolectricTestRunner::class)
class AdConfigTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val storeUrl = "https://play.google.com/store/apps/details?id=com.lorronia.notificationmanager"
    private var server: StubServer? = null

    @Before
    fun setUp() = AppHost.boot()

    @After
    fun tearDown() {
        // The server from the last serve call, if any, is stopped after each test.
        server?.stop()
    }

    private fun serve(edit: (JsonObject) -> Unit) {
        val data = JsonParser().parse(File("stubs/data.json").readText()).asJsonObject
        edit(data.getAsJsonObject("ads"))
        val file = File.createTempFile("data", ".json").apply { writeText(data.toString()) }
        // Each serve call replaces the previous server rather than running two.
        server?.stop()
        server = StubServer.start(file.toPath())
        AppPref.getInstance().setValue("ADS_BASE_URL", server!!.baseUrl())
        // Nulls RetrofitProvider's static adRetrofit after the base URL changes, so a client made
        // for the earlier server is not kept.
        AppHost.reset(RetrofitProvider::class.java, "adRetrofit")
    }

    /**
     * Copies the STATUS_CHANGED_APP_KEY entry over YOUR_APP_KEY, so the app's own key gets the
     * status-changed answer.
     */
    private fun statusChanged() = serve { it.add("YOUR_APP_KEY", it.get("STATUS_CHANGED_APP_KEY")) }

    private fun home(intent: Intent? = null): MainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        AppHost.idle()
        return home
    }

    private fun stored() = File(app.applicationInfo.dataDir, AppSettings.adDataFileName)

    private fun DemoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    @Config(qualifiers = "h2000dp")
    fun statusChangeIsStoredAndOpensDemo() {
        statusChanged()
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        val home = home()
        assertEquals(storeUrl, Gson().fromJson(stored().readText(), AdDataResponse::class.java).changeStatus?.playStoreUrl)
        // The first started activity must be DemoActivity and the second read must be null, so
        // home starts exactly one screen and then finishes.
        val demoIntent = shadowOf(home).nextStartedActivity
        assertEquals(DemoActivity::class.java.name, demoIntent.component?.className)
        assertNull(shadowOf(home).nextStartedActivity)
        assertTrue(home.isFinishing)
        val demo = Robolectric.buildActivity(DemoActivity::class.java, demoIntent).setup().get()
        assertEquals(listOf("Notification Manager", "Install", "This app has moved. Get the new version from the store."),
            listOf(demo.text(R.id.tvName), demo.text(R.id.tvNavigate), demo.text(R.id.tvDescription)))
        demo.findViewById<View>(R.id.tvNavigate).performClick()
        val store = shadowOf(demo).nextStartedActivity
        // Compares action and URL as one pair, so a failure shows both.
        assertEquals(Intent.ACTION_VIEW to storeUrl, store.action to store.dataString)
        demo.findViewById<View>(R.id.tvSkip).performClick()
        val next = shadowOf(demo).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("comeFromDemo", false))
        assertTrue(demo.isFinishing)
    }

    @Test
    fun homeStaysWithoutStatusChangeFromDemoOrOnError() {
        // Step 0 uses the stock answer. Step 1 uses the status-changed answer with comeFromDemo
        // set. Step 2 has no entry for YOUR_APP_KEY, after the stored file is deleted and the flag
        // cleared. Only step 2 must leave no file, only step 1 sets the flag, and no step leaves
        // home.
        for (step in 0..2) {
            when (step) {
                1 -> statusChanged()
                2 -> {
                    stored().delete()
                    AppPref.getInstance().setValue("isStatusChanged", false)
                    serve { it.remove("YOUR_APP_KEY") }
                }
            }
            val home = home(Intent(app, MainActivity::class.java).putExtra("comeFromDemo", step == 1))
            assertEquals(step != 2, stored().exists())
            assertEquals(step == 1, AppPref.getInstance().getValue("isStatusChanged", false))
            assertNull(shadowOf(home).nextStartedActivity)
            assertFalse(home.isFinishing)
        }
    }

    @Test
    fun offlineSplashOpensDemoAfterStatusChange() {
        AppPref.getInstance().setValue("isStatusChanged", true)
        // A null active network makes the device look offline while isStatusChanged is already
        // true.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Moves the main looper's clock four seconds ahead so delayed tasks posted by the splash
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(DemoActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
