/*
 * Lets the user choose which launcher apps are selected for a Profiles record passed in the
 * intent, and saves that choice back to the record. On create, the profile is read from the
 * intent. An IO coroutine then builds allApps from launcher activities, marks those whose package
 * names appear in the profile's appListJson, sorts selected apps first and by name, and hands the
 * list to a CategoryAppAdapter on the main thread. Taps, the select-all switch and the search
 * field all change the same AppsRestrictionCategory objects, while selectedCount, visibleCount and
 * isFiltering track what the switch and the back press rely on. Every selection change goes
 * through saveApps, which rewrites the JSON from allApps and updates the database row. On back, a
 * result is set when the selected count differs from the count at load.
 */
package com.lorronia.notificationmanager.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope

import com.common.module.view.CustomRecyclerView
import com.google.gson.Gson
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel

import adapters.CategoryAppAdapter
import app.consent.AdsView
import app.consent.CategoryClickListener
import app.dialog.AdsManager
import app.dialog.AppSettings
import app.dialog.getCurrentDialog
import app.dialog.showProfileNameEditDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileEditActivity : BillingAdsActivity(), AdsView, CustomRecyclerView.onEmptyListener, CategoryClickListener,
    CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Read from the intent extra "profile" in loadProfile; its appListJson seeds the initial
     * selection and is rewritten by saveApps, and its profileName drives the title and the edit
     * icon.
     */
    var profile: Profiles? = null
        private set
    /**
     * True while a non-empty search is shown; onCategoryClick then sorts filteredApps instead of
     * allApps.
     */
    private var isFiltering = false
    /**
     * Number of selected apps; compared with visibleCount to set the select-all switch and with
     * originalSelectedCount on back.
     */
    private var selectedCount = 0
    /**
     * Size of the list the adapter currently shows, either allApps or filteredApps.
     */
    private var visibleCount = 0
    private var originalSelectedCount = 0
    /**
     * Every launcher app with its selection flag; saveApps reads only this list, so any change
     * must reach these objects.
     */
    val allApps: MutableList<AppsRestrictionCategory> = ArrayList()
    /**
     * Holds the same objects as allApps, not copies, so a toggle made while searching is seen by
     * saveApps.
     */
    private val filteredApps: MutableList<AppsRestrictionCategory> = ArrayList()
    var installedApps: List<ResolveInfo> = ArrayList()
    var adapter: CategoryAppAdapter? = null
    /**
     * Passed to setResult on back or after a rename; the rename adds a "delete" extra to it.
     */
    var resultIntent: Intent? = Intent()
        private set
    /**
     * Entries parsed from the profile's JSON; only their package names are matched against
     * launcher apps.
     */
    var savedApps: List<AppsRestrictionCategory> = ArrayList()
    /**
     * Used for loading and database writes, and ended by the cancel in onDestroy rather than by
     * lifecycleScope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Returns this activity as the AdsView that receives consent callbacks.
     */
    override fun getConsentCallback(): AdsView {
        return this
    }

    override fun onComplete() {
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_profile_edit
    }

    /**
     * Flips the tapped app's selection and keeps selectedCount in step with it. The list is then
     * sorted again so selected apps stay on top.
     */
    override fun onCategoryClick(appsRestrictionCategory: AppsRestrictionCategory?, position: Int, isSelected: Boolean) {
        // The isSelected argument is not read; the new state comes from flipping the item's own
        // flag, and the !! throws if the adapter passes null.
        appsRestrictionCategory!!.isSelected = !appsRestrictionCategory.isSelected
        if (appsRestrictionCategory.isSelected) {
            selectedCount++
        } else {
            selectedCount--
        }

        // While searching, the sort runs at once on filteredApps; because its items are the
        // allApps objects, saveAndRefresh still sees the toggle.
        if (isFiltering) {
            if (filteredApps.size > 1) {
                // Sorting by name and then by selection leaves selected apps first and each group
                // in name order, because the second sort is stable: B(selected), A, C(selected)
                // becomes A, B, C and then B, C, A.
                filteredApps.sortWith(UpdateAppsNameComparator())
            }
            if (filteredApps.size > 1) {
                filteredApps.sortWith(UpdateAppsSelectedComparator())
            }
            adapter?.notifyDataSetChanged()
            saveAndRefresh()
        } else {
            // Without a search, the sort, the adapter refresh and the save are posted to the main
            // thread, where the adapter reads allApps.
            lifecycleScope.launch(Dispatchers.Main) {
                if (allApps.size > 1) {
                    allApps.sortWith(AllAppsNameComparator())
                }
                if (allApps.size > 1) {
                    allApps.sortWith(AllAppsSelectedComparator())
                }
                syncSelectAll()
                adapter?.notifyDataSetChanged()
                saveAndRefresh()
            }
        }
        // This runs right away, before the posted sort. syncSelectAll runs again after the sort.
        syncSelectAll()
    }

    /**
     * loadProfile must run before setupToolbar and setupViews, which read profile for the title,
     * the edit icon and the saved app list.
     */
    private fun init() {
        AdsManager.initialize(this)
        AdsManager.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        loadProfile()
        setupToolbar()
        setClickListeners()
        setupViews()
        setupSearch()
    }

    private fun setupViews() {
        showEditIcon()
        setAdapter()
    }

    /**
     * The edit icon is made visible only when the name is neither in AppSettings.focusModes nor
     * "Social"; otherwise its layout visibility is left unchanged.
     */
    private fun showEditIcon() {
        if (!AppSettings.focusModes.contains(
                profile?.profileName
            ) && profile?.profileName != "Social"
        ) findViewById<AppCompatImageView>(R.id.ivProfileEdit).visibility = View.VISIBLE
    }

    private fun setupToolbar() {
        findViewById<AppCompatImageView>(R.id.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd).setImageResource(R.drawable.ic_back)

        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = profile?.profileName
    }

    /**
     * Saves only package names of selected apps as JSON into the profile on the main thread, where
     * allApps changes, then updates the database row off the main thread. The scope is cancelled
     * in onDestroy, so a write still pending at that point may not happen.
     */
    private fun saveApps() {
        val selectedApps = mutableListOf<AppsRestrictionCategory>()

        for (app in allApps) {
            if (app.isSelected) {
                // A new object holding only the package name, so the stored JSON carries no names,
                // icons or flags.
                selectedApps.add(AppsRestrictionCategory(packageName = app.packageName))
            }
        }

        // Written on the main thread, where onBackPressed reads it.
        selectedCount = selectedApps.size
        profile?.appListJson = Gson().toJson(StringListModel(selectedApps))

        // The adapter refresh is posted back to the UI thread, since views must not be touched
        // from the IO dispatcher.
        scope.launch(Dispatchers.IO) {
            runOnUiThread {
                adapter?.notifyDataSetChanged()
            }

            // Reads profile when the coroutine runs, so the row written includes the appListJson
            // set above.
            if (profile != null) {
                val dao = NotificationsDatabase.getDatabase(this@ProfileEditActivity).getNotificationsDao()
                dao.updateProfile(profile!!)
            }
        }
    }

    /**
     * Single entry for the click path; it only delegates to saveApps.
     */
    private fun saveAndRefresh() {
        saveApps()
    }

    private fun loadProfile() {
        // Null when the extra is absent; most of the class then reaches profile through safe
        // calls.
        profile = intent.getSerializableExtra("profile") as Profiles?
    }

    /**
     * Keeps apps whose name contains the trimmed query, ignoring case, so "ma" matches both "Maps"
     * and "Gmail". The adapter is then pointed at filteredApps, and visibleCount follows its size.
     */
    private fun filterApps(query: String) {
        filteredApps.clear()
        for (app in allApps) {
            if (app.appName.contains(query, ignoreCase = true)) {
                filteredApps.add(app)
            }
        }

        if (filteredApps.size > 1) {
            filteredApps.sortWith(FilteredAppsNameComparator())
        }
        if (filteredApps.size > 1) {
            filteredApps.sortWith(FilteredAppsSelectedComparator())
        }

        visibleCount = filteredApps.size
        adapter?.categoryApps = filteredApps
        adapter?.notifyDataSetChanged()
    }

    /**
     * The adapter is created only after loading finishes, so until then every adapter?. call
     * elsewhere does nothing.
     */
    private fun setAdapter() {
        findViewById<ProgressBar>(R.id.pbApps).visibility = View.VISIBLE
        scope.launch(Dispatchers.IO) {
            loadInstalledAndSaved()
            // Views and the adapter are touched only after switching back to the main thread.
            withContext(Dispatchers.Main) {
                syncSelectAll()
                findViewById<ProgressBar>(R.id.pbApps).visibility = View.GONE

                val customRv = findViewById<CustomRecyclerView>(R.id.rvSelectedApp)
                customRv.setEmptyView(findViewById(R.id.llEmptyViewMain))
                customRv.setEmptyData(getString(R.string.no_apps_found), false)

                adapter = CategoryAppAdapter(this@ProfileEditActivity, allApps, this@ProfileEditActivity, 0)
                findViewById<CustomRecyclerView>(R.id.rvSelectedApp).adapter = adapter
            }
        }
    }

    /**
     * Runs on the IO dispatcher from setAdapter and fills allApps and selectedCount before any
     * adapter exists.
     */
    private fun loadInstalledAndSaved() {
        installedApps = getLauncherActivities()
        // Requires appListJson to parse to a model whose data is non-null, as the !! on the next
        // line throws otherwise.
        val appList = Gson().fromJson(profile?.appListJson, StringListModel::class.java).data
        savedApps = appList!!
        // Entries that resolve to an installed package get a label and icon and are flagged
        // selected; unresolved ones are left as parsed.
        savedApps.forEach {
            try {
                val appInfo = packageManager.getApplicationInfo(it.packageName, 0)
                it.appName = packageManager.getApplicationLabel(appInfo).toString()
                it.appIcon = packageManager.getApplicationIcon(it.packageName)
                it.isSelected = true
            } catch (e: PackageManager.NameNotFoundException) {
                // App not installed or invalid
            }
        }
        // One entry per launcher activity, so a package with several launcher activities appears
        // once for each.
        installedApps.forEach {
            val appsRestrictionCategory = AppsRestrictionCategory(packageName = it.activityInfo.packageName)
            appsRestrictionCategory.appIcon = packageManager.getApplicationIcon(it.activityInfo.packageName)
            appsRestrictionCategory.appName =
                packageManager.getApplicationInfo(it.activityInfo.packageName, 0).loadLabel(packageManager)
                    .toString()
            appsRestrictionCategory.isSelected = false

            // Each match adds one to selectedCount, so a package listed twice in the JSON is
            // counted twice.
            savedApps.forEach { restricted ->
                if (restricted.packageName == appsRestrictionCategory.packageName) {
                    appsRestrictionCategory.isSelected = true
                    selectedCount++
                }
            }
            allApps.add(appsRestrictionCategory)
        }
        // This is the baseline for onBackPressed, which sets a result only when
        // selectedCount no longer equals this value.
        originalSelectedCount = selectedCount

        // Before any search, the whole list is visible.
        visibleCount = allApps.size
        if (allApps.size > 1) {
            allApps.sortWith(SetupAppsNameComparator())
        }
        if (allApps.size > 1) {
            allApps.sortWith(SetupAppsSelectedComparator())
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivProfileEdit).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivEnd).setOnClickListener(this)
        findViewById<SwitchCompat>(R.id.swSelectAll).setOnCheckedChangeListener(this)
    }

    /**
     * The listener is removed while setting isChecked so that onCheckedChanged does not fire and
     * then select or clear every app. With 5 of 5 visible apps selected the switch is checked;
     * with 3 of 5 it is cleared.
     */
    private fun syncSelectAll() {
        if (selectedCount == visibleCount) {
            findViewById<SwitchCompat>(R.id.swSelectAll).setOnCheckedChangeListener(null)
            findViewById<SwitchCompat>(R.id.swSelectAll).isChecked = true
            findViewById<SwitchCompat>(R.id.swSelectAll).setOnCheckedChangeListener(this)
        } else {
            findViewById<SwitchCompat>(R.id.swSelectAll).setOnCheckedChangeListener(null)
            findViewById<SwitchCompat>(R.id.swSelectAll).isChecked = false
            findViewById<SwitchCompat>(R.id.swSelectAll).setOnCheckedChangeListener(this)
        }
    }

    override fun isEmpty(empty: Boolean) {
    }

    /**
     * Passing the arguments in reverse order puts true before false, so selected apps come first.
     */
    private class SetupAppsSelectedComparator : java.util.Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o2?.isSelected, o1?.isSelected)
    }

    /**
     * Plain String comparison, which is case-sensitive: "Zoom" sorts before "android" because
     * uppercase letters come first.
     */
    private class SetupAppsNameComparator : Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o1?.appName, o2?.appName)
    }

    private fun setupSearch() {
        findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // query is trimmed, but the emptiness check below uses the raw text, so a field
                // holding only spaces skips that branch and is handled by the space check.
                val query = s.toString().trim()
                if (s.toString().isEmpty()) {
                    isFiltering = false
                    findViewById<CardView>(R.id.cvSelectAll).visibility = View.VISIBLE
                    if (allApps.size > 1) {
                        allApps.sortWith(SearchAppsNameComparator())
                    }
                    if (allApps.size > 1) {
                        allApps.sortWith(SearchAppsSelectedComparator())
                    }
                    // Recounted from allApps, with visibleCount reset to its size, so the switch
                    // reflects the full list again.
                    selectedCount = 0
                    allApps.forEach {apps ->
                        if(apps.isSelected) {
                            selectedCount++
                        }
                    }
                    visibleCount = allApps.size
                    syncSelectAll()

                    adapter?.categoryApps = allApps
                    adapter?.notifyDataSetChanged()
                    findViewById<AppCompatEditText>(R.id.edtSearch).clearFocus()
                    return
                }
                // A typed space clears the search field
                if (s.toString().contains(" ")) {
                    isFiltering = true
                    findViewById<CardView>(R.id.cvSelectAll).visibility = View.GONE
                    // Clearing the text starts onTextChanged again with an empty string, which
                    // runs the branch above and restores the full list; nothing is left to filter.
                    findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
                    return
                }
                // Any other text narrows the list, and the select-all card is hidden while
                // filtering.
                if (query.isNotEmpty()) {
                    isFiltering = true
                    findViewById<CardView>(R.id.cvSelectAll).visibility = View.GONE
                    filterApps(query)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * This comparator and the Filtered, AllApps and Update pairs below order items exactly as the
     * Setup pair above; each is used at one call site.
     */
    private class SearchAppsNameComparator : Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o1?.appName, o2?.appName)
    }

    private class SearchAppsSelectedComparator : Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o2?.isSelected, o1?.isSelected)
    }

    private class FilteredAppsNameComparator : Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o1?.appName, o2?.appName)
    }

    private class FilteredAppsSelectedComparator : Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o2?.isSelected, o1?.isSelected)
    }

    private class AllAppsNameComparator : Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o1?.appName, o2?.appName)
    }

    private class AllAppsSelectedComparator : Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o2?.isSelected, o1?.isSelected)
    }

    private class UpdateAppsNameComparator : Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o1?.appName, o2?.appName)
    }

    private class UpdateAppsSelectedComparator : Comparator<AppsRestrictionCategory> {
        override fun compare(o1: AppsRestrictionCategory?, o2: AppsRestrictionCategory?): Int =
            compareValues(o2?.isSelected, o1?.isSelected)
    }

    override fun onBackPressed() {
        // A first back press with search text only clears it; setText("") also triggers
        // onTextChanged's empty branch, which re-sorts and recounts.
        if (findViewById<AppCompatEditText>(R.id.edtSearch).text.toString().isNotEmpty()) {
            findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
            isFiltering = false
            adapter?.categoryApps = allApps
            adapter?.notifyDataSetChanged()
        } else {
            // Only the count is compared: starting with 4 selected, selecting one app and clearing
            // another leaves 4, and no result is set.
            if (originalSelectedCount != selectedCount) {
                setResult(RESULT_OK, resultIntent)
            }
            finish()
            AdsManager.showInterstitial(this)
        }
    }

    /**
     * Applies to every entry in allApps, not only the ones shown; saveApps then persists the
     * change and posts the adapter refresh.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            allApps.forEach { app ->
                app.isSelected = true
            }
            selectedCount = allApps.size
            saveApps()
        } else {
            allApps.forEach { app ->
                app.isSelected = false
            }
            selectedCount = 0
            saveApps()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The toolbar's end icon acts as back.
            R.id.ivEnd -> {
                onBackPressed()
            }
            R.id.ivProfileEdit -> {
                showProfileNameEditDialog(profile?.profileName.toString()) {
                    val currentDialog = getCurrentDialog()
                    // The name field in the dialog uses the id edtSearch, and its text is trimmed
                    // in place before the check.
                    val currentEditText: EditText? = currentDialog?.findViewById(R.id.edtSearch)
                    currentEditText?.setText(currentEditText.text?.trim())
                    // An empty name shows an error and returns without dismissing, so the dialog
                    // stays open.
                    if (currentEditText?.text?.isEmpty() == true) {
                        currentEditText.error = getString(R.string.name_empty)
                        return@showProfileNameEditDialog
                    }
                    profile?.profileName = currentEditText?.text.toString()
                    if (profile != null) {
                        // This write runs in the callback itself rather than on scope.
                        val dao = NotificationsDatabase.getDatabase(this).getNotificationsDao()
                        dao.updateProfile(profile!!)
                        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text =
                            currentEditText?.text.toString()
                        getCurrentDialog()?.dismiss()
                    }
                    resultIntent?.putExtra("delete", true)
                    // Returning RESULT_OK here marks the edit as a change even when the selection
                    // count never moved.
                    setResult(RESULT_OK, resultIntent)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        // Cancelling stops pending loads and writes launched on scope; lifecycleScope work is
        // cancelled by the framework on destroy.
        if (scope.isActive) {
            scope.cancel()
        }
        super.onDestroy()
    }
}
