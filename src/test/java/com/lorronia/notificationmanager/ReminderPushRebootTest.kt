/*
 * Drives the app's notification paths under Robolectric and checks what reaches the shadow
 * NotificationManager: a start worker that enqueues a unique periodic reminder, the reminder
 * worker, Firebase messages handed straight to the messaging service, and a boot broadcast that
 * may re-enable the notification listener component. Workers are built by reflection with
 * hand-made WorkerParameters and run synchronously through doWork, so nothing waits on WorkManager
 * scheduling. Each test reads the posted list after acting, so the order of pushes, worker runs
 * and preference changes decides what is expected.
 */
package com.lorronia.notificationmanager

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.foreground.ForegroundProcessor
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.common.module.storage.AppPref
import com.google.firebase.messaging.RemoteMessage
import app.dialog.AppSettings
import com.lorronia.notificationmanager.activities.SettingActivity
import com.lorronia.notificationmanager.activities.SplashActivity
import com.lorronia.notificationmanager.notification.push.service.FCMIntentService
import com.lorronia.notificationmanager.notification.workmanager.NotificationWorkManager
import com.lorronia.notificationmanager.notification.workmanager.NotificationWorkStart
import com.lorronia.notificationmanager.notificationlistenerservice.NotificationService
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The 12-hour reminder workers, pushed messages and the listener's re-enabling at boot. */
@RunWith(RobolectricTestRunner::class)
class ReminderPushRebootTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the notifications posted up to that moment.
     */
    private val posted get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() = AppHost.boot()

    /**
     * Builds the worker through its public (Context, WorkerParameters) constructor with a random
     * id, empty input and no tags, then runs doWork on the test thread; the class must extend
     * Worker or the cast throws.
     */
    private fun run(worker: Class<out ListenableWorker>): ListenableWorker.Result {
        val wm = WorkManagerImpl.getInstance(app)
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, listOf(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor as ForegroundProcessor, wm.workTaskExecutor))
        return (worker.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(app, params) as androidx.work.Worker).doWork()
    }

    /**
     * Builds the messaging service through Robolectric and hands it a RemoteMessage whose bundle
     * holds exactly the given string pairs.
     */
    private fun push(vararg pairs: Pair<String, String>) = Robolectric.setupService(FCMIntentService::class.java)
        .onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))

    @Test
    fun reminderScheduledEvery12HoursAndPosted() {
        assertEquals(ListenableWorker.Result.success(), run(NotificationWorkStart::class.java))
        val wm = WorkManagerImpl.getInstance(app)
        // The unique work is named after the worker class; the first unfinished entry is taken
        // because finished ones can remain under that name.
        val work = wm.getWorkInfosForUniqueWork(NotificationWorkManager::class.java.name).get().first { !it.state.isFinished }
        var interval = 0L
        // The DAO read runs on its own thread and is joined before the assertion, keeping it off
        // the main thread the test runs on.
        thread { interval = wm.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.intervalDuration }.join()
        // intervalDuration is in milliseconds, so 12 hours is 43,200,000.
        assertEquals(TimeUnit.HOURS.toMillis(12), interval)
        assertEquals(ListenableWorker.Result.success(), run(NotificationWorkManager::class.java))
        val reminder = posted.last()
        assertEquals(app.getString(R.string.app_name), reminder.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_description), reminder.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun pushedMessageShownWithTitleAndBody() {
        push("gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "News")
        val shown = posted.single()
        assertEquals("Hello" to "News", shown.extras.getString(Notification.EXTRA_TITLE) to shown.extras.getString(Notification.EXTRA_TEXT))
        // Pushes use the package name plus PUSH as channel id, unlike the reminder's ANDROID
        // channel picked out below.
        assertEquals(app.packageName + "PUSH", shown.channelId)
    }

    @Test
    fun eachTapOpensTheAppWithItsOwnIntent() {
        // An activity in front makes the app active, as BillingAdsActivity counts it.
        Robolectric.buildActivity(SettingActivity::class.java).setup()
        // Two seconds of main-looper time let tasks the activity posted run before the push
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        push("gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "News")
        assertEquals(SplashActivity::class.java.name, shadowOf(posted.single().contentIntent).savedIntent.component?.className)
        run(NotificationWorkManager::class.java)
        val reminder = posted.single { it.channelId == app.packageName + "ANDROID" }
        assertTrue(shadowOf(reminder.contentIntent).savedIntent.getBooleanExtra(AppSettings.launchedFromNotifKey, false))
    }

    @Test
    fun nothingShownForDataOnlyPushOrOnceAdsRemoved() {
        // The first message lacks gcm.n.e and is expected to post nothing; once REMOVE_ADS_KEY is
        // true, neither the full push nor the reminder worker posts anything either.
        push("gcm.n.title" to "Hello", "gcm.n.body" to "News")
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
        push("gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "News")
        run(NotificationWorkManager::class.java)
        assertTrue(posted.isEmpty())
    }

    @Test
    fun bootReenablesListenerOnListedOemOnly() {
        val listener = ComponentName(app, NotificationService::class.java)
        for ((maker, enabled) in listOf("Google" to false, "Xiaomi" to true, "OPPO" to true)) {
            // Build.MANUFACTURER and MODEL are final statics, rewritten by reflection each pass;
            // the model stays fixed so only the maker decides the outcome, and only the first
            // maker listed should leave the listener disabled.
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
            ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "Phone 8")
            // Disabling before each broadcast means an enabled state can only come from that
            // pass's boot receiver, which runs when the main looper is idled.
            app.packageManager.setComponentEnabledSetting(listener, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(enabled, app.packageManager.getComponentEnabledSetting(listener) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        }
    }
}
