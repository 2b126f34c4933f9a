/*
 * Runs the DAO against NotificationsDatabase directly, without screens, one table per test. The
 * tables hold notifications keyed by package and a number, per-package categories with a pin flag,
 * profiles with name checks, and batch times. The last test closes the database and clears its
 * singleton, so the next dao call opens it anew and the rows must come from storage.
 */
package com.lorronia.notificationmanager

import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DAO implementation's SQL against NotificationsDatabase's tables, and data kept across a restart. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    @Before
    fun setUp() = AppHost.boot()

    @Test
    fun notificationsInsertCheckAndDelete() {
        // seed gives keys in the form package|number, here com.a|1 and com.a|2, as the check below
        // shows.
        seed("com.a", 1, 2)
        seed("com.b", 3)
        assertEquals(listOf("com.a|1", "com.a|2", "com.b|3"), dao.getAllNotifications().map { it.key })
        assertTrue(dao.checkIfKeyAlreadyExists("com.a|2"))
        assertFalse(dao.checkIfKeyAlreadyExists("com.a|9"))
        // Removes com.a|1 by row, then all of com.b by package.
        dao.deleteNotification(dao.getAllNotifications().first())
        dao.deleteNotifications("com.b")
        assertEquals(listOf("com.a|2"), dao.getAllNotifications().map { it.key })
    }

    @Test
    fun categoriesAndPinsPerPackage() {
        // The third argument is the category. Pins start unset, as checked for com.a.
        dao.insertCategoryApp(AppsRestrictionCategory(0, "com.a", 2))
        dao.insertCategoryApp(AppsRestrictionCategory(0, "com.b", 0))
        dao.updatePinned("com.b", true)
        assertTrue(dao.getAppRestrictionsCategory("com.b")!!.isPinned)
        // checkIfPackageExists returns the row, or null for an unknown package.
        assertFalse(dao.checkIfPackageExists("com.a")!!.isPinned)
        val a = dao.getAppRestrictionsCategory("com.a")!!.apply { category = 1 }
        dao.updateAppsRestrictionsCategory(a)
        // Rows come back in insert order: com.a now 1 and unpinned, com.b 0 and pinned.
        assertEquals(listOf(1 to false, 0 to true), dao.getAllCategoryApp().map { it.category to it.isPinned })
        dao.deleteCategoryApp(a)
        assertNull(dao.getAppRestrictionsCategory("com.a"))
    }

    @Test
    fun profilesAndBatchTimes() {
        // An empty app list as JSON. The id is assigned on insert and read back through
        // getAllProfiles.
        dao.insertProfile(Profiles(0, "Office", "{\"data\":[]}"))
        val office = dao.getAllProfiles().single()
        assertTrue(dao.isNameAlreadyAdded("Office"))
        assertFalse(dao.isNameAlreadyAdded("Gym"))
        dao.updateProfile(office.apply { profileName = "Gym" })
        assertEquals("Gym", dao.getProfile(office.id)!!.profileName)
        // After the rename, the old name counts as free again.
        assertFalse(dao.isNameAlreadyAdded("Office"))
        dao.deleteProfile(office)
        assertNull(dao.getProfile(office.id))
        dao.insertBatchTiming(BatchTime(0, 100))
        // Updated through the fetched row, so its generated id finds the stored one.
        val time = dao.getAllBatchTimings().single().apply { time = 200 }
        dao.updateBatchTime(time)
        assertEquals(listOf(200L), dao.getAllBatchTimings().map { it.time })
        dao.deleteBatchTiming(time)
        assertTrue(dao.getAllBatchTimings().isEmpty())
    }

    @Test
    fun keptAcrossRestart() {
        // The last argument, "k", is the key read back after the restart.
        dao.insertNotification(AppNotification(0, "com.a", "t", "m", false, 5, "k"))
        dao.insertProfile(Profiles(0, "Office", "{}"))
        dao.insertCategoryApp(AppsRestrictionCategory(0, "com.a", 3))
        dao.insertBatchTiming(BatchTime(0, 7))
        // Closing and clearing INSTANCE forces the next dao access to open the database again.
        NotificationsDatabase.getDatabase(app).close()
        AppHost.reset(NotificationsDatabase::class.java, "INSTANCE")
        assertEquals("k", dao.getAllNotifications().single().key)
        assertEquals("Office", dao.getAllProfiles().single().profileName)
        assertEquals(3, dao.getAppRestrictionsCategory("com.a")!!.category)
        assertEquals(7L, dao.getAllBatchTimings().single().time)
    }
}
