/*
 * Screens gives the screen tests shared helpers. These are a DAO getter, fake launcher apps
 * registered in Robolectric's package manager, the JSON a profile stores for its apps, a polling
 * wait and a way to read RecyclerView rows without a window. CategoryTest opens
 * CommonAppCategorySelectionActivity with a "sender" extra of 1, 2 or 3. It checks that a switch
 * writes that number, or 0 when turned off, into the package's stored category. It also covers
 * select-all, which leaves whitelisted apps alone, and the search field.
 */
package com.lorronia.notificationmanager

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lorronia.notificationmanager.activities.CommonAppCategorySelectionActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Launcher apps, stored rows and list rows for the screen tests. */
object Screens {
    /**
     * A getter, so each use calls getDatabase again and picks up a new instance after the
     * singleton is reset.
     */
    val dao get() = NotificationsDatabase.getDatabase(RuntimeEnvironment.getApplication()).getNotificationsDao()

    fun install(vararg names: String) = names.forEach { name ->
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setApplicationIcon(RuntimeEnvironment.getApplication().packageName, ColorDrawable())
        // For example, "Alpha" gives p.alpha, the name json() and the tests use.
        val pkg = "p." + name.lowercase()
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = name }
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        pm.setApplicationIcon(pkg, ColorDrawable())
        // A MAIN / LAUNCHER resolve entry makes the package show up in launcher app queries.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; this.name = "$pkg.Main"; applicationInfo = ai }
        })
    }

    /**
     * Each package becomes a category row with only its package name set, wrapped in a
     * StringListModel.
     */
    fun json(vararg pkgs: String): String = Gson().toJson(StringListModel(pkgs.map { AppsRestrictionCategory(packageName = it) }.toMutableList()))

    /**
     * Reverses json(); as a set, order and duplicates are lost.
     */
    fun apps(json: String) = Gson().fromJson(json, StringListModel::class.java).data.map { it.packageName }.toSet()

    /**
     * Up to 400 rounds: advance the main looper clock 20 ms, test the condition, then sleep 10 ms
     * of real time so background threads can run. After the last round it throws.
     */
    fun waitUntil(cond: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun rows(rv: RecyclerView): List<View> {
        // Pending posts run first. An exact 1080 × 3000 measure and layout then make the
        // RecyclerView attach rows, and only rows that fit in that height are returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 3000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * findViewsWithText matches contained text without regard to case, and first throws if no row
     * matches.
     */
    fun row(rv: RecyclerView, text: String): View = rows(rv).first { v -> ArrayList<View>().also { v.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }

    fun names(rv: RecyclerView) = rows(rv).map { it.findViewById<android.widget.TextView>(R.id.tvAppName).text.toString() }
}

/** The whitelist, blocked content and blocked apps screens store each switch; select-all and search. */
@RunWith(RobolectricTestRunner::class)
class CategoryTest {
    @Before
    fun setUp() {
        AppHost.boot()
        Screens.install("Alpha", "Beta", "Gamma")
    }

    /**
     * Waits until the progress bar is gone, so the list has loaded before the test reads it.
     */
    private fun open(sender: Int) = Robolectric.buildActivity(CommonAppCategorySelectionActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CommonAppCategorySelectionActivity::class.java).putExtra("sender", sender)).setup().get()
        .also { a -> Screens.waitUntil { a.findViewById<View>(R.id.pbApps).visibility == View.GONE } }

    /**
     * The !! fails the test if the package has no stored row.
     */
    private fun category(pkg: String) = Screens.dao.getAppRestrictionsCategory(pkg)!!.category

    @Test
    fun eachSwitchIsStored() {
        // All three start with the default category, so each round below begins with the switches
        // off.
        for (p in listOf("p.alpha", "p.beta", "p.gamma")) Screens.dao.insertCategoryApp(AppsRestrictionCategory(packageName = p))
        for (sender in 1..3) {
            val a = open(sender)
            val rv = a.findViewById<RecyclerView>(R.id.rvSelectedApp)
            assertEquals(listOf("Alpha", "Beta", "Gamma"), Screens.names(rv))
            // Turning Beta on stores the sender's number and moves Beta to the top. Turning it off
            // stores 0, and Alpha leads again.
            Screens.row(rv, "Beta").findViewById<SwitchCompat>(R.id.swCategoryState).performClick()
            Screens.waitUntil { Screens.names(rv).first() == "Beta" }
            assertEquals(sender, category("p.beta"))
            Screens.row(rv, "Beta").findViewById<SwitchCompat>(R.id.swCategoryState).performClick()
            Screens.waitUntil { Screens.names(rv).first() == "Alpha" }
            assertEquals(0, category("p.beta"))
        }
    }

    @Test
    fun selectAllSkipsWhitelistedAndSearchFilters() {
        // Alpha is whitelisted (1) and Beta already has category 3.
        Screens.dao.insertCategoryApp(AppsRestrictionCategory(packageName = "p.alpha", category = 1))
        Screens.dao.insertCategoryApp(AppsRestrictionCategory(packageName = "p.beta", category = 3))
        val a = open(2)
        val rv = a.findViewById<RecyclerView>(R.id.rvSelectedApp)
        // With sender 2 the whitelisted Alpha is left out, while Beta with another category is
        // still listed.
        assertEquals(listOf("Beta", "Gamma"), Screens.names(rv))
        val all = a.findViewById<SwitchCompat>(R.id.swSelectAll)
        all.performClick()
        // Select-all writes 2 to Beta and Gamma and leaves Alpha at 1.
        assertEquals(listOf(1, 2, 2), listOf("p.alpha", "p.beta", "p.gamma").map { category(it) })
        // Taps after select-all count from every app selected.
        Screens.row(rv, "Beta").findViewById<SwitchCompat>(R.id.swCategoryState).performClick()
        // Turning one app off unchecks select-all, and turning it back on checks it again.
        Screens.waitUntil { !all.isChecked }
        Screens.row(rv, "Beta").findViewById<SwitchCompat>(R.id.swCategoryState).performClick()
        Screens.waitUntil { all.isChecked }
        // "AMM" matches Gamma regardless of case, and the select-all card hides while a search is
        // applied.
        a.findViewById<EditText>(R.id.edtSearch).setText("AMM")
        assertEquals(listOf("Gamma"), Screens.names(rv))
        assertEquals(View.GONE, a.findViewById<View>(R.id.cvSelectAll).visibility)
        a.onBackPressed()
        assertEquals(listOf("Beta", "Gamma"), Screens.names(rv))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cvSelectAll).visibility)
        // A trailing space leaves the full list and the select-all card shown.
        a.findViewById<EditText>(R.id.edtSearch).setText("AMM ")
        assertEquals(listOf("Beta", "Gamma"), Screens.names(rv))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cvSelectAll).visibility)
    }
}
