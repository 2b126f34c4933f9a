/*
 * Builds NotificationDetailActivity for app_name "alpha" after seeding four com.alpha
 * notifications. It also sets the static AppSettings the screen reads: selection mode off and the
 * full notification list. The tests read titles from the adapter's lstModel and drive the sort
 * popup, long-press selection, the delete confirmation dialog and back.
 */
package com.lorronia.notificationmanager

import android.app.Activity
import android.content.Intent
import android.view.View
import adapters.NotificationAdapter
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppSettings
import app.dialog.getCurrentDialog
import com.lorronia.notificationmanager.activities.NotificationDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** NotificationDetailActivity lists one app's notifications newest first, filters, shares, selects and deletes. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private lateinit var detail: Activity

    @Before
    fun setUp() {
        AppHost.boot()
        // Each number becomes a title t<n>, and larger numbers are older. The filters below keep
        // t1 and t3 for the last week, add t240 for the last month and leave t960 out of both.
        seed("com.alpha", 10 * 24, 1, 40 * 24, 3)
        // AppSettings is static, so it is reset before each activity is built.
        AppSettings.isSelectionMode = false
        AppSettings.notifications = dao.getAllNotifications().toMutableList()
        val intent = Intent(app, NotificationDetailActivity::class.java).putExtra("app_name", "alpha")
        detail = Robolectric.buildActivity(NotificationDetailActivity::class.java, intent).setup().get()
        settle()
    }

    private fun list() = detail.findViewById<RecyclerView>(R.id.rvNotificationDetail)
    /**
     * Reads the adapter's model, so the check does not depend on which rows are laid out.
     */
    private fun shown() = (list().adapter as NotificationAdapter).lstModel.map { it.title }
    private fun click(id: Int) = detail.findViewById<View>(id).performClick()
    /**
     * The sort options live in a popup window, read through the application's shadow.
     */
    private fun filter(id: Int) {
        click(R.id.ivSort)
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id).performClick()
    }

    private fun delete() {
        click(R.id.ivDelete)
        getCurrentDialog()!!.findViewById<View>(R.id.tvDelete).performClick()
    }

    @Test
    fun listsSharesAndDeletes() {
        // Newest first.
        assertEquals(listOf("t1", "t3", "t240", "t960"), shown())
        click(R.id.ivShare)
        val text = shadowOf(detail).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!
        // The share text puts each title on its own line.
        assertTrue(text.contains("t1\n") && text.contains("t960\n"))
        // A long press starts selection with t1, and tapping row 2 adds t240. Both then go from
        // the list and the database.
        list().row(0).performLongClick()
        list().row(2).performClick()
        delete()
        assertEquals(listOf("t3", "t960"), shown())
        assertEquals(setOf("t3", "t960"), dao.getAllNotifications().map { it.title }.toSet())
        // Outside selection mode, back finishes with RESULT_OK.
        detail.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun filtersAndDeletesWithinFilter() {
        filter(R.id.rlLastWeek)
        assertEquals(listOf("t1", "t3"), shown())
        filter(R.id.rlLastMonth)
        assertEquals(listOf("t1", "t3", "t240"), shown())
        // Row 2 under the month filter is t240. Back here only ends selection mode and hides the
        // delete icon.
        list().row(2).performLongClick()
        detail.onBackPressed()
        assertFalse(detail.isFinishing)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.ivDelete).visibility)
        // Selected again, t240 is deleted while the month filter stays applied.
        list().row(2).performLongClick()
        delete()
        assertEquals(listOf("t1", "t3"), shown())
        // The rlDate option shows the three that remain, including t960.
        filter(R.id.rlDate)
        assertEquals(listOf("t1", "t3", "t960"), shown())
        assertEquals(3, dao.getAllNotifications().size)
    }
}
