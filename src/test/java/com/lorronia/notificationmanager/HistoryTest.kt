/*
 * Drives the history screen under Robolectric against the test database. setUp seeds four packages
 * whose newest notifications are 1 hour, 2 hours, 10 days and 40 days old, and pins gamma. Each
 * test opens the activity and waits for its list adapter. It then acts through views and checks
 * both the shown group names and the rows left in storage. The package-level helpers seed, settle,
 * awaitList and row are also used by NotificationServiceTest, and seed relies on the package-level
 * installApp and dao.
 */
package com.lorronia.notificationmanager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import adapters.GroupNotificationAdapter
import adapters.ShortNotificationAdapter
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppSettings
import app.dialog.getCurrentDialog
import com.lorronia.notificationmanager.activities.NotificationDetailActivity
import com.lorronia.notificationmanager.activities.NotificationHistoryActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Twenty-four times HOUR, so DAY carries whatever unit HOUR uses.
 */
const val DAY = 24 * HOUR

/**
 * Inserts one notification per age, timestamped that many hours before now, with title t<age>,
 * message m<age> and last field pkg|<age>. For example, seed("com.alpha", 5, 1) adds t5 five hours
 * ago and t1 one hour ago.
 */
fun seed(pkg: String, vararg agesInHours: Long) {
    // Installs the package with category 0 only when it has no restriction row yet, so seeding the
    // same package twice adds no second install or category row.
    if (dao.getAppRestrictionsCategory(pkg) == null) installApp(pkg, 0)
    val now = System.currentTimeMillis()
    agesInHours.forEach { dao.insertNotification(AppNotification(0, pkg, "t$it", "m$it", false, now - it * HOUR, "$pkg|$it")) }
}

/**
 * Advances the main looper clock by 500 ms and runs every task posted or delayed within that
 * window, so UI updates posted after a click land before the assertions.
 */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

/**
 * Polls up to 100 times, calling AppHost.idle(50) while the list still has no adapter, then
 * settles the looper. It returns the list even if no adapter arrived, so a caller fails later on
 * the null adapter rather than here.
 */
fun Activity.awaitList(id: Int): RecyclerView = findViewById<RecyclerView>(id).also { list ->
    repeat(100) { if (list.adapter == null) AppHost.idle(50) }
    settle()
}

/**
 * Scrolls first so the row at position i gets laid out, because findViewHolderForAdapterPosition
 * returns null for rows that are not laid out. The !! fails the test if the row is still not
 * bound.
 */
fun RecyclerView.row(i: Int): View {
    scrollToPosition(i)
    settle()
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/** NotificationHistoryActivity groups by app (pinned, then newest), searches, filters, pins, shares, selects and deletes. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * Set by open(); every helper below reads it, so open must run before them.
     */
    private lateinit var history: Activity

    @Before
    fun setUp() {
        AppHost.boot()
        seed("com.delta", 40 * 24)
        seed("com.beta", 10 * 24)
        seed("com.alpha", 5, 1)
        seed("com.gamma", 2)
        // Pinning puts gamma first even though alpha holds the newest notification, which is the
        // order listsGroupsAndOpensDetail expects.
        dao.updatePinned("com.gamma", true)
    }

    private fun open() {
        history = Robolectric.buildActivity(NotificationHistoryActivity::class.java).setup().get()
        history.awaitList(R.id.rvNotificationHistory)
    }

    /**
     * Reads app names from the adapter's current group list rather than from views, so it sees the
     * whole filtered list, including rows not laid out.
     */
    private fun shown() = (list().adapter as GroupNotificationAdapter).groupNotifications.map { it.appName }
    private fun list() = history.findViewById<RecyclerView>(R.id.rvNotificationHistory)
    private fun row(i: Int) = list().row(i)
    private fun click(id: Int) = history.findViewById<View>(id).performClick()

    @Test
    fun listsGroupsAndOpensDetail() {
        open()
        // Pinned gamma leads, then the rest by newest notification: alpha at 1 hour, beta at 10
        // days, delta at 40 days.
        assertEquals(listOf("gamma", "alpha", "beta", "delta"), shown())
        row(1).performClick()
        val next = shadowOf(history).nextStartedActivity
        assertEquals(NotificationDetailActivity::class.java.name, next.component!!.className)
        assertEquals("alpha", next.getStringExtra("app_name"))
        // The tapped group's notifications are handed over through AppSettings.notifications,
        // newest first: t1 before t5.
        assertEquals(listOf("t1", "t5"), AppSettings.notifications.map { it.title })
    }

    @Test
    fun searchesAndFilters() {
        open()
        // The match ignores case, so "AL" keeps only alpha.
        history.findViewById<EditText>(R.id.edtSearch).setText("AL")
        assertEquals(listOf("alpha"), shown())
        // A space clears the field, and the list under it is the whole list.
        history.findViewById<EditText>(R.id.edtSearch).setText("AL ")
        assertEquals("" to 4, history.findViewById<EditText>(R.id.edtSearch).text.toString() to shown().size)
        history.findViewById<EditText>(R.id.edtSearch).setText("")
        assertEquals(4, shown().size)
        click(R.id.ivSort)
        // The sort button opens a popup window, and the test reuses that popup's views for each
        // later filter choice.
        val popup = shadowOf(app).latestPopupWindow.contentView
        popup.findViewById<View>(R.id.rlLastWeek).performClick()
        // Last week keeps the two groups with notifications hours old and drops beta at 10 days
        // and delta at 40 days.
        assertEquals(listOf("gamma", "alpha"), shown())
        popup.findViewById<View>(R.id.rlLastMonth).performClick()
        // Last month brings back beta at 10 days but still leaves out delta at 40 days.
        assertEquals(listOf("gamma", "alpha", "beta"), shown())
        // The date option lifts the filter, and all four groups return.
        popup.findViewById<View>(R.id.rlDate).performClick()
        assertEquals(4, shown().size)
    }

    @Test
    fun pinsPerPackageAndShares() {
        open()
        // Row 2 is beta. Pinning it places it after the already pinned gamma and ahead of the
        // newer alpha.
        row(2).findViewById<View>(R.id.ivPin).performClick()
        assertEquals(listOf("gamma", "beta", "alpha", "delta"), shown())
        assertTrue(dao.getAppRestrictionsCategory("com.beta")!!.isPinned)
        // Reopening builds a fresh activity, so the same order shows the pin was stored, not just
        // held in the adapter.
        open()
        assertEquals(listOf("gamma", "beta", "alpha", "delta"), shown())
        // After reopening, row 2 is alpha, whose newest notification t1 must appear in the shared
        // text.
        row(2).findViewById<View>(R.id.ivShare).performClick()
        val share = shadowOf(history).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Name: t1\nMessage: m1\n"))
    }

    @Test
    fun selectsAllOrSomeAndDeletes() {
        open()
        // A long press starts selection. The first cbSelect click selects every group and the
        // second clears them again.
        row(0).performLongClick()
        click(R.id.cbSelect)
        assertTrue((list().adapter as GroupNotificationAdapter).groupNotifications.all { it.isSelected })
        click(R.id.cbSelect)
        // With nothing selected, the delete button is hidden.
        assertEquals(View.GONE, history.findViewById<View>(R.id.ivDelete).visibility)
        // Long-pressing gamma at row 0 selects it, and a plain click on delta at row 3 adds delta
        // while selection is active.
        row(0).performLongClick()
        row(3).performClick()
        click(R.id.ivDelete)
        // tvDelete is the confirm button of the dialog that ivDelete opens.
        getCurrentDialog()!!.findViewById<View>(R.id.tvDelete).performClick()
        assertEquals(listOf("alpha", "beta"), shown())
        // Reading stored rows shows the deletion reached the database, not only the list.
        assertEquals(setOf("com.alpha", "com.beta"), dao.getAllNotifications().map { it.packageName }.toSet())
    }

    @Test
    fun selectAllUnderAFilterDeletesOnlyTheShownGroups() {
        open()
        click(R.id.ivSort)
        // Last week narrows the list to gamma and alpha.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.rlLastWeek).performClick()
        row(0).performLongClick()
        // Select all under the filter picks only the two shown groups, so beta and delta survive
        // in storage.
        click(R.id.cbSelect)
        click(R.id.ivDelete)
        getCurrentDialog()!!.findViewById<View>(R.id.tvDelete).performClick()
        assertEquals(setOf("com.beta", "com.delta"), dao.getAllNotifications().map { it.packageName }.toSet())
    }

    @Test
    fun previewRowsShowTheirDividerAgainWhenRecycled() {
        open()
        // Builds the adapter directly with two items, so one holder can be bound to the last
        // position and then to the first.
        val adapter = ShortNotificationAdapter(history, listOf(AppNotification(0, "p", "a", "b", false, 0, "k1"), AppNotification(0, "p", "c", "d", false, 0, "k2")))
        val holder = adapter.onCreateViewHolder(FrameLayout(history), 0)
        adapter.onBindViewHolder(holder, 1)
        // The last row hides its divider. Rebinding the same holder to position 0, as recycling
        // would, must show the divider again.
        assertEquals(View.GONE, holder.divider.visibility)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.divider.visibility)
    }

    @Test
    fun actsOnTheShownGroupUnderSearchOrFilterAndListsUninstalledApps() {
        // Pinning delta as well puts it right after gamma. Removing beta's package keeps its
        // group, which is then shown by its package name.
        dao.updatePinned("com.delta", true)
        shadowOf(app.packageManager).removePackage("com.beta")
        open()
        assertEquals(listOf("gamma", "delta", "alpha", "com.beta"), shown())
        history.findViewById<EditText>(R.id.edtSearch).setText("alp")
        // Row 0 of the searched list is alpha, so the click must act on the shown group, not on
        // row 0 of the full list.
        row(0).performClick()
        assertEquals("alpha", shadowOf(history).nextStartedActivity.getStringExtra("app_name"))
        history.findViewById<EditText>(R.id.edtSearch).setText("")
        click(R.id.ivSort)
        val popup = shadowOf(app).latestPopupWindow.contentView
        popup.findViewById<View>(R.id.rlLastWeek).performClick()
        // Under last week the list is gamma and alpha, because pinned delta is 40 days old. The
        // long press on row 1 therefore selects alpha alone, and the delete removes only alpha.
        row(1).performLongClick()
        click(R.id.ivDelete)
        getCurrentDialog()!!.findViewById<View>(R.id.tvDelete).performClick()
        // The date option restores the unfiltered list so the remaining groups can be checked.
        popup.findViewById<View>(R.id.rlDate).performClick()
        assertEquals(listOf("gamma", "delta", "com.beta"), shown())
        assertEquals(setOf("com.gamma", "com.delta", "com.beta"), dao.getAllNotifications().map { it.packageName }.toSet())
    }
}
