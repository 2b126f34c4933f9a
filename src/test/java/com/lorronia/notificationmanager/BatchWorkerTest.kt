/*
 * Runs BatchNotificationWorker once through WorkManager under Robolectric and inspects what it
 * leaves behind. setUp stores Alpha and Beta as JSON under "batch_list", and each test sets
 * "is_batch_enabled" and batch times relative to one captured now. runBatchWork cancels all work,
 * enqueues a single request and polls until it finishes. It then returns the notification with id
 * 10, or null if none was posted. The checks read that notification, the remaining batch_list, the
 * stored times and the enqueued follow-up requests.
 */
package com.lorronia.notificationmanager

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.lorronia.notificationmanager.activities.NotificationHistoryActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel
import com.lorronia.notificationmanager.notification.workmanager.BatchNotificationWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * One hour in milliseconds, 60 × 60 × 1000.
 */
const val HOUR = 3_600_000L

fun runBatchWork(): Notification? {
    dao.getAllBatchTimings()
    val wm = WorkManager.getInstance(app)
    val request = OneTimeWorkRequest.from(BatchNotificationWorker::class.java)
    // Cancelling first keeps requests left from earlier runs out of the checks made after this
    // run.
    wm.cancelAllWork()
    wm.enqueue(request)
    // Polls up to 100 rounds, idling between checks, and the next line fails the test if the work
    // did not succeed in time.
    repeat(100) { if (!wm.getWorkInfoById(request.id).get().state.isFinished) AppHost.idle(50) }
    assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(request.id).get().state)
    return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10)
}

/**
 * WorkManager tags each request with its worker's class name, so this counts pending requests for
 * BatchNotificationWorker whatever other tags they carry. The request just run has finished and is
 * not counted.
 */
fun enqueuedBatches() = WorkManager.getInstance(app).getWorkInfosByTag(BatchNotificationWorker::class.java.name).get()
    .count { it.state == WorkInfo.State.ENQUEUED }

/** The pending requests tagged "WORK", as the app schedules and cancels its batches, with their WorkSpecs read off the main thread. */
fun scheduledBatchWork() = WorkManager.getInstance(app).getWorkInfosByTag("WORK").get().filter { it.state == WorkInfo.State.ENQUEUED }
    .map { info -> Executors.newSingleThreadExecutor().submit<WorkSpec> { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(info.id.toString()) }.get() }

/**
 * Same wall-clock time on the next calendar day; for example, now minus one hour becomes that hour
 * tomorrow.
 */
fun nextDay(time: Long) = Calendar.getInstance().apply { timeInMillis = time; add(Calendar.DATE, 1) }.timeInMillis

/** BatchNotificationWorker posts the batched apps, clears batch_list and schedules the next batch time. */
@RunWith(RobolectricTestRunner::class)
class BatchWorkerTest {
    /**
     * Read once per test instance, so the expected times stay fixed while the worker reads its own
     * clock a little later.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        AppHost.boot()
        // Package names become com.Alpha and com.Beta, with the display names set separately.
        val apps = listOf("Alpha", "Beta").map { AppsRestrictionCategory(0, "com.$it").apply { appName = it } }
        AppPref.getInstance().setValue("batch_list", Gson().toJson(StringListModel(apps.toMutableList())))
    }

    @Test
    fun postsSummaryAndSchedulesNext() {
        AppPref.getInstance().setValue("is_batch_enabled", true)
        dao.insertBatchTiming(BatchTime(0, now - HOUR))
        dao.insertBatchTiming(BatchTime(0, now + HOUR))
        val summary = runBatchWork()!!
        // The big text lists each app name followed by a newline.
        assertEquals("Alpha\nBeta\n", summary.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(NotificationHistoryActivity::class.java.name, shadowOf(summary.contentIntent).savedIntent.component!!.className)
        // The default "x" would come back if the key were removed, so this shows the list is
        // stored as an empty string.
        assertEquals("", AppPref.getInstance().getValue("batch_list", "x"))
        // Only the past time moves a day ahead; the future one is left as it was.
        assertEquals(listOf(nextDay(now - HOUR), now + HOUR), dao.getAllBatchTimings().map { it.time })
        assertEquals(1, enqueuedBatches())
    }

    @Test
    fun onlyPastTimesMoveADayAndAreScheduled() {
        AppPref.getInstance().setValue("is_batch_enabled", true)
        dao.insertBatchTiming(BatchTime(0, now - 2 * HOUR))
        runBatchWork()
        assertEquals(listOf(nextDay(now - 2 * HOUR)), dao.getAllBatchTimings().map { it.time })
        assertEquals(1, enqueuedBatches())
    }

    @Test
    fun noBatchTimesStillPosts() {
        AppPref.getInstance().setValue("is_batch_enabled", true)
        assertEquals("Alpha\nBeta\n", runBatchWork()!!.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(0, enqueuedBatches())
    }

    @Test
    fun oneTaggedRequestForTheEarliestTimeAndNoSummaryWithoutApps() {
        AppPref.getInstance().setValue("is_batch_enabled", true)
        // Inserted out of order as three, one and two hours ahead.
        listOf(3, 1, 2).forEach { dao.insertBatchTiming(BatchTime(0, now + it * HOUR)) }
        val summary = runBatchWork()!!
        assertTrue(shadowOf(summary.contentIntent).flags and PendingIntent.FLAG_IMMUTABLE != 0)
        assertEquals(1, enqueuedBatches())
        // The single request waits for the earliest time, one hour ahead, with up to a minute
        // allowed for time spent since now was read.
        assertTrue(scheduledBatchWork().single().initialDelay in HOUR - 60_000..HOUR)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // The first run emptied batch_list, so a second run posts nothing.
        assertNull(runBatchWork())
    }

    @Test
    fun batchingOffPostsNothing() {
        dao.insertBatchTiming(BatchTime(0, now + HOUR))
        // Without is_batch_enabled set in this test, the worker posts nothing, schedules nothing
        // and leaves batch_list intact.
        assertNull(runBatchWork())
        assertEquals(0, enqueuedBatches())
        assertEquals(listOf("Alpha", "Beta"), batchList())
    }
}
