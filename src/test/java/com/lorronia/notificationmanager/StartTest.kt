/*
 * Launches SplashActivity under Robolectric after registering launcher activities for chosen
 * package names, then checks the hand-off to MainActivity, the version label and what the first
 * launch writes to the notifications database. The registered apps decide which profiles and
 * category rows are seeded, and a second launch must change nothing.
 */
package com.lorronia.notificationmanager

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.google.gson.Gson
import com.lorronia.notificationmanager.activities.MainActivity
import com.lorronia.notificationmanager.activities.SplashActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import java.util.Calendar

/** The splash seeds an empty database and hands over to the home screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHost.boot()

    /**
     * Each package gets a component with a MAIN/LAUNCHER filter so it counts as a launchable app;
     * after setup the test idles and then advances the main looper 16 seconds so the splash's
     * delayed steps run.
     */
    private fun startSplash(vararg launcherApps: String): SplashActivity {
        for (pkg in launcherApps) {
            val cn = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(cn)
            shadowOf(app.packageManager).addIntentFilterForActivity(cn,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        AppHost.idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        return splash.get()
    }

    /**
     * Reads a profile's app list JSON as a StringListModel and keeps only the package names as a
     * set, so order and duplicates are ignored.
     */
    private fun packages(json: String) =
        Gson().fromJson(json, StringListModel::class.java).data.map { it.packageName }.toSet()

    @Test
    fun splashOpensHome() {
        val splash = startSplash()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertEquals(splash.getString(R.string.version) + app.packageManager.getPackageInfo(app.packageName, 0).versionName,
            splash.findViewById<TextView>(R.id.tvAppVersion).text.toString())
    }

    @Test
    fun seedsProfilesBatchTimeAndCategories() {
        startSplash("com.whatsapp", "org.example.mail")
        val dao = NotificationsDatabase.getDatabase(app).getNotificationsDao()
        val profiles = dao.getAllProfiles().associate { it.profileName to packages(it.appListJson) }
        val others = setOf("com.whatsapp", "org.example.mail")
        // Office, Driving and Sleeping list every registered app; the Social profile, named from a
        // string resource, holds only the first package.
        assertEquals(mapOf("Office" to others, "Driving" to others, "Sleeping" to others,
            app.getString(R.string.Social) to setOf("com.whatsapp")), profiles)
        // The single batch time must read 08:00:00 in the default zone; its date is not checked.
        val time = Calendar.getInstance().apply { timeInMillis = dao.getAllBatchTimings().single().time }
        assertEquals(listOf(8, 0, 0), listOf(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE], time[Calendar.SECOND]))
        assertEquals(others, dao.getAllCategoryApp().map { it.packageName }.toSet())
        // All seeded category rows carry category 0.
        assertEquals(setOf(0), dao.getAllCategoryApp().map { it.category }.toSet())
    }

    @Test
    fun noSocialProfileWithoutSocialAppAndNoSecondSeeding() {
        // The second launch registers another app, yet profiles, batch times and category rows
        // still hold only the first launch's package, and with no social app among them no Social
        // profile appears.
        startSplash("org.example.mail")
        startSplash("org.example.maps")
        val dao = NotificationsDatabase.getDatabase(app).getNotificationsDao()
        assertEquals(listOf("Office", "Driving", "Sleeping"), dao.getAllProfiles().map { it.profileName })
        assertEquals(setOf("org.example.mail"), packages(dao.getAllProfiles()[0].appListJson))
        assertEquals(1, dao.getAllBatchTimings().size)
        assertEquals(listOf("org.example.mail"), dao.getAllCategoryApp().map { it.packageName })
    }
}
