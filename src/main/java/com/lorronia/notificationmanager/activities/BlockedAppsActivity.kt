/*
 * Lists the apps saved in the current profile's app list, with a search box that narrows them and
 * a toolbar action that opens the profile editor. On create, init loads a banner, reads a profile
 * extra, wires the toolbar and the search field, then loadBlockedApps builds the list.
 * loadBlockedApps reads the profile id from preferences, parses that profile's JSON app list,
 * resolves each package's label and icon, and gives the sorted result to a new adapter. allApps is
 * the master list; filterApps copies matches into filteredApps and swaps the adapter's list, and
 * clearing the search restores allApps. An OK result from the editor sets edited and reloads, and
 * leaving reports edited to the caller.
 */
package com.lorronia.notificationmanager.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.google.gson.Gson
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel

import com.lorronia.notificationmanager.R.id as AppViewIds
import adapters.BlockedAppsAdapter
import app.consent.AdsView
import app.dialog.AdsManager
import app.dialog.AppSettings

class BlockedAppsActivity : BillingAdsActivity(), AdsView, View.OnClickListener {

    /**
     * Master list, rebuilt by each loadBlockedApps; it holds only entries whose package is
     * currently installed.
     */
    val allApps = mutableListOf<AppsRestrictionCategory>()
    private var adapter: BlockedAppsAdapter? = null
    private var profile: Profiles? = null
    /**
     * Set by any RESULT_OK result and never reset, so once true every later finish returns
     * RESULT_OK with the "edit" extra.
     */
    private var edited = false
    /**
     * Reused for every query. While a search is active the adapter holds this same list object, so
     * the next clear() empties the adapter's data before notify runs.
     */
    private var filteredApps: MutableList<AppsRestrictionCategory> = mutableListOf()

    override fun getLayoutResId(): Int = R.layout.activity_blocked_apps

    fun init() {
        AdsManager.loadBanner(this, findViewById<RelativeLayout>(AppViewIds.rlAds))

        loadProfileFromIntent()
        setupToolbar()
        setClickListeners()
        setupSearch()
        loadBlockedApps()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun loadProfile(): Profiles? {
        val pref = AppPref.getInstance()
        // The profile id comes from shared preferences and defaults to 1 when no "profile" key is
        // stored; the fetched profile also replaces the field.
        val id = pref.sharedPreferences.getInt("profile", 1)
        val db = NotificationsDatabase.getDatabase(this)
        profile = db.getNotificationsDao().getProfile(id)
        return profile
    }

    private fun loadProfileFromIntent() {
        // Null when the extra is absent. An extra of another type makes the cast throw
        // ClassCastException.
        profile = intent.getSerializableExtra("profile") as Profiles?
    }

    override fun getConsentCallback(): AdsView? = this
    override fun onComplete() = Unit

    private fun filterApps(query: String) {
        filteredApps.clear()

        for (app in allApps) {
            // Names containing the query, ignoring case, are kept. Typing "cam" matches "Camera".
            if (app.appName.contains(query, ignoreCase = true))
                filteredApps.add(app)
        }
        // Both sorts are stable, so selected apps come first and each group stays alphabetical:
        // selected "Maps" with unselected "Clock" and "Camera" gives Maps, Camera, Clock.
        if (filteredApps.size > 1) filteredApps.sortBy { it.appName }
        if (filteredApps.size > 1) filteredApps.sortByDescending { it.isSelected }

        adapter?.blockedApps = filteredApps
        adapter?.notifyDataSetChanged()
    }

    // Search state currently has no visual effect.
    fun setSearching(isSearching: Boolean) {
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(AppViewIds.ivEnd).setOnClickListener(this)
        findViewById<AppCompatTextView>(AppViewIds.tvToolbarAction).setOnClickListener(this)
    }

    private fun setupToolbar() {
        findViewById<AppCompatTextView>(AppViewIds.tvToolbarTitle).text =getString(R.string.blocked_apps)
        findViewById<AppCompatImageView>(AppViewIds.ivEnd).visibility =View.VISIBLE
        findViewById<AppCompatTextView>(AppViewIds.tvToolbarAction).visibility =View.VISIBLE
        findViewById<AppCompatImageView>(AppViewIds.ivEnd).setImageResource(R.drawable.ic_back)
    }

    private fun setupSearch() {

        findViewById<AppCompatEditText>(AppViewIds.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString().trim()
                // Text made only of spaces trims to empty and lands here, so it never reaches the
                // space check below.
                if (query.isEmpty()) {
                    setSearching(false)
                    var apps = AppSettings.restrictionCategories
                    if (apps.size > 1) apps.sortBy { it.appName }
                    adapter?.blockedApps = allApps
                    adapter?.notifyDataSetChanged()
                    findViewById<AppCompatEditText>(AppViewIds.edtSearch).clearFocus()
                    return
                }
                // Any space in the raw text, even a leading or trailing one that trim removed,
                // empties the field. That re-enters this listener with an empty query, which
                // restores the full list, and no filter runs after it.
                if (s.toString().contains(" ")) {
                    setSearching(true)
                    findViewById<AppCompatEditText>(AppViewIds.edtSearch).setText("")
                    return
                }
                if (query.isNotEmpty()) {
                    setSearching(true)
                    filterApps(query)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun openProfileEditor() {
        val intent = Intent(this, ProfileEditActivity::class.java).apply {
            // The editor gets the profile chosen in preferences, not the one read from the intent
            // extra.
            putExtra("profile", loadProfile())
        }
        startActivityForResult(intent, 3)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The request code is not checked, so any OK result reloads the list.
        if (resultCode == RESULT_OK) {
            edited = true
            loadBlockedApps()
        }
    }

    private fun loadBlockedApps() {

        val pref = AppPref.getInstance()
        val id = pref.sharedPreferences.getInt("profile", 1)
        val db = NotificationsDatabase.getDatabase(this)
        // This local value shadows the field, which stays unchanged. When no profile has this id,
        // the list and adapter are left as they were.
        val profile = db.getNotificationsDao().getProfile(id)
        profile?.let {
            allApps.clear()
            val list =
                Gson().fromJson(profile.appListJson, StringListModel::class.java).data
            for (app in list) {
                // A package that is no longer installed throws NameNotFoundException, and its
                // entry is dropped from allApps while it stays in the stored JSON.
                try {
                    val applicationInfo =
                        packageManager.getApplicationInfo(app.packageName, 0)
                    app.appName = (
                        applicationInfo.loadLabel(packageManager).toString()
                    )
                    app.appIcon = packageManager.getApplicationIcon(app.packageName)
                    allApps.add(app)
                } catch (e: PackageManager.NameNotFoundException) {
                    // App not found, likely uninstalled
                }
            }
            if (allApps.size > 1) allApps.sortBy { it.appName }
            // Each load builds a new adapter over allApps, so text left in the search box no
            // longer matches the list shown.
            adapter = BlockedAppsAdapter(this, allApps)
            findViewById<CustomRecyclerView>(AppViewIds.rvBlockedApps).setAdapter(adapter)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvToolbarAction -> openProfileEditor()
            R.id.ivEnd -> onBackPressed()
        }
    }

    override fun onBackPressed() {
        // The first back press with search text clears it, which also restores the full list
        // through the listener, and stays on screen. Only a back press with an empty field
        // finishes.
        if (findViewById<AppCompatEditText>(AppViewIds.edtSearch).text.toString().isNotEmpty()) {
            findViewById<AppCompatEditText>(AppViewIds.edtSearch).setText("")
            adapter?.blockedApps = allApps
            adapter?.notifyDataSetChanged()
            return
        }
        val intent = Intent()
        if (edited) {
            intent.putExtra("edit", edited)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED, intent)
        }
        finish()
    }

}
