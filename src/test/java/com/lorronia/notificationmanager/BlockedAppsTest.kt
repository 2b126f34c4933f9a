/*
 * Opens BlockedAppsActivity for the profile held in the AppPref key "profile" and reads the shown
 * app names after each search. Work, the second profile and so id 2, stores its packages out of
 * order and includes p.gone, which has no installed app. The test also checks that the toolbar
 * action opens ProfileEditActivity with that profile.
 */
package com.lorronia.notificationmanager

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.lorronia.notificationmanager.activities.BlockedAppsActivity
import com.lorronia.notificationmanager.activities.ProfileEditActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The current profile's apps (uninstalled ones left out), search by part of the name, edit opens the editor. */
@RunWith(RobolectricTestRunner::class)
class BlockedAppsTest {
    @Before
    fun setUp() {
        AppHost.boot()
        Screens.install("Alpha", "Beta")
        Screens.dao.insertProfile(Profiles(0, "Office", Screens.json("p.alpha")))
        // Expected on screen as Alpha, Beta: sorted by name, with p.gone dropped.
        Screens.dao.insertProfile(Profiles(0, "Work", Screens.json("p.beta", "p.gone", "p.alpha")))
        AppPref.getInstance().setValue("profile", 2)
    }

    @Test
    fun listsSearchesAndEdits() {
        val a = Robolectric.buildActivity(BlockedAppsActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvBlockedApps)
        assertEquals(listOf("Alpha", "Beta"), Screens.names(rv))
        // The search ignores case and matches any part of the name, as "BETA" and "et" show.
        a.findViewById<EditText>(R.id.edtSearch).setText("BETA")
        assertEquals(listOf("Beta"), Screens.names(rv))
        a.findViewById<EditText>(R.id.edtSearch).setText("et")
        assertEquals(listOf("Beta"), Screens.names(rv))
        // Back clears the search and the full list returns.
        a.onBackPressed()
        assertEquals(listOf("Alpha", "Beta"), Screens.names(rv))
        // A query ending in a space leaves both apps shown.
        a.findViewById<EditText>(R.id.edtSearch).setText("Bet ")
        assertEquals(listOf("Alpha", "Beta"), Screens.names(rv))
        a.findViewById<View>(R.id.tvToolbarAction).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ProfileEditActivity::class.java.name, next.component?.className)
        // The profile travels as a serializable extra under "profile".
        assertEquals("Work", (next.getSerializableExtra("profile") as Profiles).profileName)
    }
}
