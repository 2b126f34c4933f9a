/*
 * Exercises MainActivity under Robolectric by building the home screen, tapping views, and
 * checking the started intents, dialogs, stored preferences and WorkManager jobs.
 * Notification-listener access is simulated by writing NotificationService into the secure setting
 * enabled_notification_listeners. Without access, a tap opens a permission dialog whose Allow
 * button starts the listener settings for a result. The test then grants access and delivers
 * RESULT_OK, which resumes the tapped action.
 */
package com.lorronia.notificationmanager

import android.app.Activity
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.dialog.AppSettings
import com.common.module.storage.AppPref
import com.lorronia.notificationmanager.activities.CommonAppCategorySelectionActivity
import com.lorronia.notificationmanager.activities.MainActivity
import com.lorronia.notificationmanager.activities.NotificationBatchActivity
import com.lorronia.notificationmanager.activities.NotificationHistoryActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.notification.workmanager.NotificationWorkStart
import com.lorronia.notificationmanager.notificationlistenerservice.NotificationService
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

/** The home screen's access check, cards, batch switch, back key and scheduled work. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHost.boot()

    /**
     * Writes the flattened component name of NotificationService, the form that setting holds, so
     * the activity's access check sees the listener as enabled.
     */
    private fun grantAccess() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, NotificationService::class.java).flattenToString())

    /**
     * Creates, starts and resumes a new MainActivity on each call.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun asksForAccessThenOpensTappedScreen() {
        val home = home()
        // Access is not granted yet, so the whitelist card shows the permission dialog instead of
        // opening its screen.
        home.tap(R.id.cvWhiteList)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.notification_service_head),
            dialog.findViewById<TextView>(R.id.tvPermissionTitle).text.toString())
        dialog.findViewById<View>(R.id.tvAllow).performClick()
        val settings = shadowOf(home).nextStartedActivityForResult
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.intent.action)
        grantAccess()
        // Returning from settings with access granted resumes the tapped card's action, which
        // opens the category screen with sender 1.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null)
        val next = shadowOf(home).nextStartedActivity
        assertEquals(CommonAppCategorySelectionActivity::class.java.name, next.component?.className)
        assertEquals(1, next.getIntExtra(AppSettings.senderKey, 0))
    }

    @Test
    fun cardsOpenTheirScreens() {
        grantAccess()
        val home = home()
        // Each card passes its own sender through AppSettings.senderKey: 1 for whitelist, 2 for
        // hide, 3 for block. The default 0 in getIntExtra would expose a missing extra.
        for ((card, sender) in listOf(R.id.cvWhiteList to 1, R.id.cvHide to 2, R.id.cvBlock to 3)) {
            home.tap(card)
            val next = shadowOf(home).nextStartedActivity
            assertEquals(CommonAppCategorySelectionActivity::class.java.name, next.component?.className)
            assertEquals(sender, next.getIntExtra(AppSettings.senderKey, 0))
        }
        home.tap(R.id.cvHistory)
        assertEquals(NotificationHistoryActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        home.tap(R.id.cvBatchNotification)
        assertEquals(NotificationBatchActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun batchSwitchStoresStateOnlyWithAccess() {
        val home = home()
        val switch = home.findViewById<SwitchCompat>(R.id.swEnableBatch)
        // Turning the switch on without access is undone at once, nothing is stored, and the
        // permission dialog appears instead.
        switch.isChecked = true
        assertFalse(switch.isChecked)
        assertFalse(AppPref.getInstance().getValue("is_batch_enabled", false))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        val settings = shadowOf(home).nextStartedActivityForResult
        grantAccess()
        // Once access is granted, the result turns the switch on and stores is_batch_enabled as
        // true.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertTrue(switch.isChecked)
        assertTrue(AppPref.getInstance().getValue("is_batch_enabled", false))
    }

    @Test
    fun backShowsRateDialog() {
        val home = home()
        home.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        // The rate dialog shown on back hides its Later option, and No thanks finishes the
        // activity.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tvLater).visibility)
        dialog.findViewById<View>(R.id.tvNoThanx).performClick()
        assertTrue(home.isFinishing)
    }

    @Test
    fun schedulesReminderAndFirstRunBatchWork() {
        val wm = WorkManager.getInstance(app)
        // Cancelling and pruning first clears any earlier work, so the counts below see only what
        // this test schedules.
        wm.cancelAllWork().result.get()
        wm.pruneWork().result.get()
        // Lists the ids of jobs with a tag, skipping cancelled ones, so a job replaced by
        // cancel-and-enqueue would show up as a new id.
        fun ids(tag: String) = wm.getWorkInfosByTag(tag).get().filter { it.state != WorkInfo.State.CANCELLED }.map { it.id }
        // Stores one batch time an hour from now. With it, opening home enqueues exactly one job
        // tagged WORK.
        NotificationsDatabase.getDatabase(app).getNotificationsDao()
            .insertBatchTiming(BatchTime(time = System.currentTimeMillis() + 3_600_000))
        grantAccess()
        home()
        val batch = ids("WORK")
        assertEquals(1, ids(NotificationWorkStart::class.java.name).size)
        assertEquals(1, batch.size)
        // Opening home again must add nothing: one NotificationWorkStart job remains and the WORK
        // id is unchanged, so the batch job was kept rather than replaced.
        home()
        assertEquals(1, ids(NotificationWorkStart::class.java.name).size)
        assertEquals(batch, ids("WORK"))
    }
}
