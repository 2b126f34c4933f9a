/*
 * Drives the profile screens under Robolectric, with Alpha and Beta installed through Screens and
 * five profiles, Office to Work, each holding p.alpha. Tests act through views and read results
 * back from Screens.dao. edit opens ProfileEditActivity on the stored Work profile and waits for
 * its list adapter. The edit tests poll the stored profile with Screens.waitUntil rather than
 * reading it right after a click.
 */
package com.lorronia.notificationmanager

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.notificationmanager.activities.ProfileAddActivity
import com.lorronia.notificationmanager.activities.ProfileEditActivity
import com.lorronia.notificationmanager.activities.ProfileListActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The profile list (edit, delete, add), adding a profile with its refusals, and editing one. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Returns the profile with id 5, reloaded on every read so each check sees what was stored;
     * the tests treat it as Work.
     */
    private val work get() = Screens.dao.getAllProfiles().single { it.id == 5 }

    @Before
    fun setUp() {
        AppHost.boot()
        // Alpha and Beta, together with this app itself, make up the three rows the add and edit
        // lists show.
        Screens.install("Alpha", "Beta")
        for (name in listOf("Office", "Driving", "Sleeping", "Social", "Work")) Screens.dao.insertProfile(Profiles(0, name, Screens.json("p.alpha")))
    }

    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()

    private fun add() = Robolectric.buildActivity(ProfileAddActivity::class.java).setup().get()

    /**
     * Passes the Work profile as the profile extra, then waits until the selected-app list has an
     * adapter.
     */
    private fun edit() = Robolectric.buildActivity(ProfileEditActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ProfileEditActivity::class.java).putExtra("profile", work)).setup().get()
        .also { a -> Screens.waitUntil { a.findViewById<RecyclerView>(R.id.rvSelectedApp).adapter != null } }

    @Test
    fun listEditsDeletesAndAdds() {
        val a = Robolectric.buildActivity(ProfileListActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvProfileList)
        // 8 is View.GONE and 0 is View.VISIBLE, so only the fifth row, Work, shows a delete
        // button.
        assertEquals(listOf(8, 8, 8, 8, 0), Screens.rows(rv).map { it.findViewById<View>(R.id.ivDeleteProfile).visibility })
        click(Screens.rows(rv)[4], R.id.ivEdit)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ProfileEditActivity::class.java.name, next.component?.className)
        assertEquals("Work", (next.getSerializableExtra("profile") as Profiles).profileName)
        click(a.window.decorView, R.id.tvAddProfile)
        assertEquals(ProfileAddActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        click(Screens.rows(rv)[4], R.id.ivDeleteProfile)
        // Confirming in the dialog removes Work from storage and from the list.
        click(ShadowDialog.getLatestDialog().window!!.decorView, R.id.tvDelete)
        assertEquals(listOf("Office", "Driving", "Sleeping", "Social"), Screens.dao.getAllProfiles().map { it.profileName })
        assertEquals(4, Screens.rows(rv).size)
        a.onBackPressed()
        // Back after a deletion returns RESULT_OK with delete set to true.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("delete", false))
    }

    @Test
    fun addStoresNameAndSelectedApps() {
        val a = add()
        // On this screen edtSearch is the profile name field, and the app search is edtSearch1.
        a.findViewById<EditText>(R.id.edtSearch).setText("Focus")
        click(Screens.row(a.findViewById(R.id.rvAddProfileApp), "Beta"), R.id.swCategoryState)
        click(a.window.decorView, R.id.tvToolbarAction)
        // Only the toggled Beta is saved, as package p.beta.
        assertEquals(setOf("p.beta"), Screens.apps(Screens.dao.getAllProfiles().single { it.profileName == "Focus" }.appListJson))
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun addRefusesNoAppsEmptyNameAndStoredName() {
        val a = add()
        val name = a.findViewById<EditText>(R.id.edtSearch)
        // Saving with no app selected shows the no_apps toast and stores nothing.
        click(a.window.decorView, R.id.tvToolbarAction)
        assertEquals(a.getString(R.string.no_apps), ShadowToast.getTextOfLatestToast())
        click(a.window.decorView, R.id.swSelectAll)
        // A name of only spaces is refused like an empty one, with the new_profile error.
        name.setText("  ")
        click(a.window.decorView, R.id.tvToolbarAction)
        assertEquals(a.getString(R.string.new_profile), name.error)
        // Work already exists, so the error becomes already_exists and the count stays at 5.
        name.setText("Work")
        click(a.window.decorView, R.id.tvToolbarAction)
        assertEquals(a.getString(R.string.already_exists), name.error)
        assertEquals(5, Screens.dao.getAllProfiles().size)
        name.setText("All")
        click(a.window.decorView, R.id.tvToolbarAction)
        // Select all saved every listed app, including this app's own package.
        assertEquals(setOf("p.alpha", "p.beta", a.packageName), Screens.apps(Screens.dao.getAllProfiles().last().appListJson))
    }

    @Test
    fun addStoresTheTrimmedName() {
        val a = add()
        click(a.window.decorView, R.id.swSelectAll)
        // The trailing space is dropped before the name is stored.
        a.findViewById<EditText>(R.id.edtSearch).setText("Night shift ")
        click(a.window.decorView, R.id.tvToolbarAction)
        assertEquals("Night shift", Screens.dao.getAllProfiles().last().profileName)
    }

    @Test
    fun addSearchesByPartOfTheName() {
        val a = add()
        val rv = a.findViewById<RecyclerView>(R.id.rvAddProfileApp)
        // Search matches any part of the label and ignores case. The select-all card is hidden
        // while a filter applies.
        a.findViewById<EditText>(R.id.edtSearch1).setText("beta")
        assertEquals(listOf("Beta"), Screens.names(rv))
        assertEquals(View.GONE, a.findViewById<View>(R.id.cvSelectAll).visibility)
        a.findViewById<EditText>(R.id.edtSearch1).setText("et")
        assertEquals(listOf("Beta"), Screens.names(rv))
        // A trailing space brings back the full list and the select-all card.
        a.findViewById<EditText>(R.id.edtSearch1).setText("et ")
        assertEquals(listOf("Alpha", "Beta", "Notification Manager"), Screens.names(rv))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cvSelectAll).visibility)
        a.findViewById<EditText>(R.id.edtSearch1).setText("")
        assertEquals(listOf("Alpha", "Beta", "Notification Manager"), Screens.names(rv))
    }

    @Test
    fun editSavesTogglesAndRenames() {
        val a = edit()
        val rv = a.findViewById<RecyclerView>(R.id.rvSelectedApp)
        // Work holds only p.alpha, so only Alpha's switch is on; rows run Alpha, Beta, then this
        // app.
        assertEquals(listOf(true, false, false), Screens.rows(rv).map { it.findViewById<SwitchCompat>(R.id.swCategoryState).isChecked })
        click(Screens.row(rv, "Beta"), R.id.swCategoryState)
        // The toggle is stored without any save button, and the poll waits for p.beta to appear.
        Screens.waitUntil { Screens.apps(work.appListJson) == setOf("p.alpha", "p.beta") }
        click(a.window.decorView, R.id.ivProfileEdit)
        val dialog = ShadowDialog.getLatestDialog()
        // The rename dialog's confirm button is tvDelete.
        dialog.findViewById<EditText>(R.id.edtSearch).setText("Focus")
        click(dialog.window!!.decorView, R.id.tvDelete)
        // The new name is stored and shown in the toolbar, and the dialog closes.
        assertEquals("Focus", work.profileName)
        assertEquals("Focus", a.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
        assertEquals(false, dialog.isShowing)
    }

    @Test
    fun editSelectAllSearchAndEmptyName() {
        val a = edit()
        val rv = a.findViewById<RecyclerView>(R.id.rvSelectedApp)
        val all = a.findViewById<SwitchCompat>(R.id.swSelectAll)
        // Work holds one of three apps, so select-all starts off.
        assertEquals(false, all.isChecked)
        all.performClick()
        Screens.waitUntil { Screens.apps(work.appListJson).size == 3 }
        // With all selected, toggling Beta off and on again leaves three apps and turns select-all
        // back on by itself.
        click(Screens.row(rv, "Beta"), R.id.swCategoryState)
        Screens.waitUntil { Screens.apps(work.appListJson).size == 2 }
        click(Screens.row(rv, "Beta"), R.id.swCategoryState)
        Screens.waitUntil { Screens.apps(work.appListJson).size == 3 }
        assertTrue(all.isChecked)
        all.performClick()
        // Turning select-all off empties the stored list.
        Screens.waitUntil { Screens.apps(work.appListJson).isEmpty() }
        a.findViewById<EditText>(R.id.edtSearch).setText("ET")
        assertEquals(listOf("Beta"), Screens.names(rv))
        assertEquals(View.GONE, a.findViewById<View>(R.id.cvSelectAll).visibility)
        a.findViewById<EditText>(R.id.edtSearch).setText("ET ")
        assertEquals(3, Screens.names(rv).size)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cvSelectAll).visibility)
        click(a.window.decorView, R.id.ivProfileEdit)
        val dialog = ShadowDialog.getLatestDialog()
        // A blank name shows name_empty on the field and leaves the stored name as Work.
        dialog.findViewById<EditText>(R.id.edtSearch).setText("  ")
        click(dialog.window!!.decorView, R.id.tvDelete)
        assertEquals(a.getString(R.string.name_empty), dialog.findViewById<EditText>(R.id.edtSearch).error)
        assertEquals("Work", work.profileName)
    }
}
