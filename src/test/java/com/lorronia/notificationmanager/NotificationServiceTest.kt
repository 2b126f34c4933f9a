/*
 * Feeds StatusBarNotifications into a freshly created NotificationService. Each test checks what
 * stays active, what is stored, which apps land in the batch list and what the batch summary says.
 * The package-level helpers are shared with the other tests: app and dao reach the application and
 * its DAO, and installApp registers a fake package. sbn builds a post titled t<id> with message
 * m<id>, batchProfile sets up batching for one profile, and batchList reads the stored batch names
 * back.
 */
package com.lorronia.notificationmanager

import android.app.Notification
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.lorronia.notificationmanager.activities.NotificationHistoryActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel
import com.lorronia.notificationmanager.notificationlistenerservice.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()
val dao get() = NotificationsDatabase.getDatabase(app).getNotificationsDao()

fun installApp(pkg: String, category: Int? = null) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        // The label is the package name after its first dot, so com.alpha shows as alpha, which is
        // what the history tests compare.
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg.substringAfter('.') }
    })
    shadowOf(app.packageManager).setApplicationIcon(pkg, ColorDrawable())
    // A null category installs the package without any restriction row.
    if (category != null) dao.insertCategoryApp(AppsRestrictionCategory(0, pkg, category))
}

fun sbn(pkg: String, id: Int, time: Long = System.currentTimeMillis()) = StatusBarNotification(
    pkg, pkg, id, null, 0, 0,
    Notification.Builder(app, "c").setContentTitle("t$id").setContentText("m$id").build(),
    UserHandle.getUserHandleForUid(0), null, time
)

fun batchProfile(vararg pkgs: String) {
    // Stores a profile named Office listing pkgs as JSON, points the profile preference at the
    // newest profile's id, then turns batching on.
    dao.insertProfile(Profiles(0, "Office", Gson().toJson(StringListModel(pkgs.map { AppsRestrictionCategory(0, it) }.toMutableList()))))
    AppPref.getInstance().setValue("profile", dao.getAllProfiles().last().id)
    AppPref.getInstance().setValue("is_batch_enabled", true)
}

fun batchList(): List<String> =
    Gson().fromJson(AppPref.getInstance().getValue("batch_list", ""), StringListModel::class.java)?.data?.map { it.appName } ?: emptyList()

/** NotificationService hides, blocks, records and batches by category; history and summary show the result. */
@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private lateinit var service: NotificationService

    @Before
    fun setUp() {
        AppHost.boot()
        service = Robolectric.buildService(NotificationService::class.java).create().get()
    }

    // Adds each notification to the shadow's active set before handing it to onNotificationPosted,
    // so activeNotifications afterwards shows which posts the service left in place.
    private fun post(vararg all: StatusBarNotification) = all.forEach {
        shadowOf(service).addActiveNotification(it)
        service.onNotificationPosted(it)
    }

    private fun stored() = dao.getAllNotifications().map { it.packageName }

    @Test
    fun capturesByCategory() {
        // Categories are 3 for com.blocked, 2 for com.content and 1 for com.white, with none for
        // com.batch.
        installApp("com.blocked", 3); installApp("com.content", 2); installApp("com.white", 1); installApp("com.batch")
        batchProfile("com.batch")
        post(sbn("com.blocked", 1), sbn("com.content", 2), sbn("com.white", 3), sbn("com.batch", 4), sbn("com.batch", 5))
        // Only the category 1 post stays active; every other post is taken down.
        assertEquals(listOf("com.white"), service.activeNotifications.map { it.packageName })
        // Category 3 is neither kept nor stored, category 2 is stored but removed, and each
        // batched post is stored.
        assertEquals(listOf("com.content", "com.white", "com.batch", "com.batch"), stored())
        // The batched package had no category, and it now has a row with category 0.
        assertEquals(0, dao.getAppRestrictionsCategory("com.batch")!!.category)
        // The batch list holds the app label, and two posts from com.batch still give one entry.
        assertEquals(listOf("batch"), batchList())

        val history = Robolectric.buildActivity(NotificationHistoryActivity::class.java).setup().get()
        // History groups the three stored packages into three rows.
        assertEquals(3, history.awaitList(R.id.rvNotificationHistory).adapter!!.itemCount)
        // The summary's big text lists each batched app on its own line.
        assertEquals("batch\n", runBatchWork()!!.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    @Test
    fun recordsOnceAndLeavesWhenNotBatched() {
        installApp("com.other"); installApp("com.batch")
        batchProfile("com.batch")
        // The profile exists but batching is off, so nothing here is batched or removed.
        AppPref.getInstance().setValue("is_batch_enabled", false)
        val first = sbn("com.batch", 1)
        post(first, sbn("com.other", 2), sbn(app.packageName, 3))
        // Posting first a second time must not store it again.
        service.onNotificationPosted(first)
        AppPref.getInstance().setValue("is_batch_enabled", true)
        // Batching is on, but com.other is not in the profile, so its post is left active.
        post(sbn("com.other", 4))
        assertEquals(listOf("com.batch", "com.other", app.packageName, "com.other"), service.activeNotifications.map { it.packageName })
        // This app's own notification is neither stored nor removed.
        assertEquals(listOf("com.batch", "com.other", "com.other"), stored())
        // Only the two stored outside packages got category rows, and both have category 0.
        assertEquals(listOf(0, 0), dao.getAllCategoryApp().map { it.category })
        assertEquals(emptyList<String>(), batchList())
    }
}
