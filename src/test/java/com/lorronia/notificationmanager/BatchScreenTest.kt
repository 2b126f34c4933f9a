/*
 * Drives NotificationBatchActivity under Robolectric on a seeded database: five launcher apps, the
 * profiles Office and Driving (ids follow insert order, so Office is 1 and Driving 2) and one
 * batch time at 08:00 today. setUp inserts every row before building the activity, since the
 * screen loads them as it starts, then polls until the first app slot shows Alpha. The tests work
 * the add-time dialog, the delete confirmation, the profile spinner and the profile list result.
 * They check the DAO, the AppPref key "profile" and the ENQUEUED requests tagged "WORK".
 */
package com.lorronia.notificationmanager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.common.module.storage.AppPref
import com.lorronia.notificationmanager.activities.BlockedAppsActivity
import com.lorronia.notificationmanager.activities.NotificationBatchActivity
import com.lorronia.notificationmanager.activities.ProfileListActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import com.skydoves.powerspinner.PowerSpinnerView
import d.a.a.timepicker.BatchTimeDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Batch times added and deleted (stored, rescheduled), the profile spinner, and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class BatchScreenTest {
    private lateinit var a: NotificationBatchActivity

    @Before
    fun setUp() {
        AppHost.boot()
        Screens.install("Alpha", "Beta", "Charlie", "Delta", "Echo")
        // The packages are stored out of order, yet the slots are expected to read Alpha to Delta,
        // so the shown order does not follow the stored list.
        Screens.dao.insertProfile(Profiles(0, "Office", Screens.json("p.echo", "p.alpha", "p.beta", "p.charlie", "p.delta")))
        Screens.dao.insertProfile(Profiles(0, "Driving", Screens.json("p.echo")))
        // Only hour and minute are set, so seconds and milliseconds keep the current clock's
        // values.
        Screens.dao.insertBatchTiming(BatchTime(time = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0) }.timeInMillis))
        a = Robolectric.buildActivity(NotificationBatchActivity::class.java).setup().get()
        // The slots fill after setup returns, so the test advances the looper until they do.
        Screens.waitUntil { text(R.id.tv1) == "Alpha" }
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Blocks on the WorkManager future and keeps only requests still waiting to run.
     */
    private fun enqueued() = WorkManager.getInstance(a).getWorkInfosByTag("WORK").get().filter { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun timesAndProfile() {
        // Office has five apps: four fill the slots and the fifth is counted in tvViewMore as 1+.
        assertEquals(listOf("Alpha", "Beta", "Charlie", "Delta", "1+"), listOf(R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tvViewMore).map { text(it) })
        // Index 1 is Driving, so the preference then holds its database id 2. With only Echo in
        // it, the second slot is hidden but keeps its space.
        a.findViewById<PowerSpinnerView>(R.id.rlSelectProfile).selectItemByIndex(1)
        Screens.waitUntil { text(R.id.tv1) == "Echo" }
        assertEquals(2, AppPref.getInstance().getValue<Int>("profile", 0))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.llBlockedApp2).visibility)

        a.findViewById<View>(R.id.tvAdd).performClick()
        // Lets the dialog fragment's transaction commit so the fragment can be found.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = (a.supportFragmentManager.fragments.single() as BatchTimeDialogFragment).requireView()
        // The three pickers set to 2, 9 and 30 are expected to store 21:30, as checked below.
        picker.findViewById<NumberPicker>(R.id.np1).value = 2
        picker.findViewById<NumberPicker>(R.id.np2).value = 9
        picker.findViewById<NumberPicker>(R.id.np3).value = 30
        picker.findViewById<View>(R.id.tvDone).performClick()
        // The new time is the last row, after the 08:00 one from setUp.
        val added = Calendar.getInstance().apply { timeInMillis = Screens.dao.getAllBatchTimings().last().time }
        assertEquals(listOf(21, 30), listOf(added.get(Calendar.HOUR_OF_DAY), added.get(Calendar.MINUTE)))
        // Two times exist but only one request is pending, so the screen keeps a single scheduled
        // batch.
        assertEquals(1, enqueued().size)
        val rv = a.findViewById<RecyclerView>(R.id.rvBatchTiming)
        assertEquals(2, Screens.rows(rv).size)

        // Row 0 is the 08:00 time. Deleting it asks for confirmation first, and then only the
        // 21:30 time is left.
        Screens.rows(rv)[0].findViewById<View>(R.id.ivDeleteProfile).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvDelete).performClick()
        assertEquals(listOf(added.timeInMillis), Screens.dao.getAllBatchTimings().map { it.time })
        assertEquals(1, enqueued().size)
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
        // With one time left its delete icon is gone, so the last time cannot be removed.
        assertEquals(View.GONE, Screens.rows(rv).single().findViewById<View>(R.id.ivDeleteProfile).visibility)
    }

    /**
     * Opens the profile list and feeds back an OK result carrying the given flag, then waits until
     * the screen has reloaded its slots.
     */
    private fun profileListResult(extra: String) {
        a.findViewById<View>(R.id.llProfile).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra(extra, true))
        Screens.waitUntil { text(R.id.tv1).isNotEmpty() }
    }

    @Test
    fun spinnerFollowsDeletedAndRenamedProfiles() {
        Screens.dao.insertProfile(Profiles(0, "Night", Screens.json("p.alpha")))
        Screens.dao.insertProfile(Profiles(0, "Gym", Screens.json("p.delta")))
        // A new activity is built so the spinner also loads Night (id 3) and Gym (id 4).
        a = Robolectric.buildActivity(NotificationBatchActivity::class.java).setup().get()
        val spinner = a.findViewById<PowerSpinnerView>(R.id.rlSelectProfile)
        // Night is removed straight from the DAO. The delete result makes the screen reload, so
        // index 2 becomes Gym, whose only app is Delta.
        Screens.dao.deleteProfile(Screens.dao.getProfile(3)!!)
        profileListResult("delete")
        spinner.selectItemByIndex(2)
        Screens.waitUntil { text(R.id.tv1) == "Delta" }
        // The preference stores Gym's id 4, not the spinner index 2.
        assertEquals(4, AppPref.getInstance().getValue<Int>("profile", 0))
        // The rename must reach the spinner's text through the edit result, without selecting
        // again.
        Screens.dao.updateProfile(Screens.dao.getProfile(4)!!.apply { profileName = "Gym shift" })
        profileListResult("edit")
        assertEquals("Gym shift", spinner.text.toString())
    }

    @Test
    fun opensProfileListAndBlockedApps() {
        // Each click starts one activity, and nextStartedActivity hands them back in order.
        a.findViewById<View>(R.id.llProfile).performClick()
        assertEquals(ProfileListActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.findViewById<View>(R.id.llBlockedApp5).performClick()
        assertEquals(BlockedAppsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
