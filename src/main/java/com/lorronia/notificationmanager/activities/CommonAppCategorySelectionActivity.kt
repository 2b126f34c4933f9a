/*
 * Shows the device's launcher apps as a checklist so the user can put each one into the category
 * chosen by the "sender" intent extra, and saves every change to the notifications database. On
 * creation the screen reads that extra, builds the toolbar and hint text, and binds the adapter to
 * allApps. It then fills allApps on a background coroutine by merging stored category rows with
 * the launcher entries, inserting a row for any app not yet stored. Taps, the select-all switch
 * and search all edit the same AppsRestrictionCategory objects, so a change made while filtering
 * also shows in allApps. selectedCount and filteredCount are kept by hand and compared to set the
 * switch.
 */
package com.lorronia.notificationmanager.activities

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import com.common.module.view.CustomRecyclerView
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.R.id as ViewIds
import adapters.CategoryAppAdapter
import app.consent.AdsView
import app.consent.CategoryClickListener
import app.dialog.AdsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own listener for row taps, the select-all switch, the back icon and the list's
 * empty-state callback.
 */
class CommonAppCategorySelectionActivity : BillingAdsActivity(), AdsView, CategoryClickListener,
    CompoundButton.OnCheckedChangeListener,
    View.OnClickListener, CustomRecyclerView.onEmptyListener {
    /**
     * Created in setupRecyclerView. Its list is swapped between allApps and filteredApps as a
     * search starts and ends.
     */
    private lateinit var listAdapter: CategoryAppAdapter
    // 1: whitelist, 2: blocked content, 3: blocked apps
    private var senderType = 0
    /**
     * True while a search query is shown. It changes where onCategoryClick writes and which list
     * it re-sorts, and it keeps the select-all card hidden in isEmpty.
     */
    private var searchActive = false
    /**
     * Count of shown rows whose category equals senderType, kept up by taps, the switch and
     * recounts. updateSelectAllSwitch compares it with filteredCount.
     */
    private var selectedCount = 0
    /**
     * Size of the list currently shown: allApps after loading or clearing the search, filteredApps
     * after filtering.
     */
    private var filteredCount = 0
    /**
     * Background scope for the initial load and for database writes after taps outside a search;
     * cancelled in onDestroy.
     */
    private var scope = CoroutineScope(Dispatchers.Default)
    /**
     * Matches of the last query. It holds the same objects as allApps, not copies, so edits made
     * here are seen through allApps.
     */
    private val filteredApps: MutableList<AppsRestrictionCategory> = ArrayList()
    private val allApps: MutableList<AppsRestrictionCategory> = ArrayList()
    override fun getLayoutResId(): Int? {
        return R.layout.activity_common_app_category_selection
    }

    override fun getConsentCallback(): AdsView? {
        return this
    }

    override fun onCategoryClick(
        appsRestrictionCategory: AppsRestrictionCategory?,
        position: Int,
        checked: Boolean
    ) {
        // A tap toggles the row between senderType and 0. With senderType 2, a row in category 3
        // becomes 2 and is counted; tapping it again sets 0, not back to 3.
        if (appsRestrictionCategory!!.category != senderType) {
            appsRestrictionCategory.category = senderType
            appsRestrictionCategory.isSelected = true
            selectedCount++
        } else {
            selectedCount--
            appsRestrictionCategory.isSelected = false
            appsRestrictionCategory.category = 0
        }
        if (searchActive) {
            // sortBy followed by a stable sortByDescending on isSelected puts selected rows first,
            // each group in name order.
            filteredApps.sortBy { it.appName }
            filteredApps.sortByDescending { it.isSelected }
            // During a search the database write happens on the calling thread. Otherwise it goes
            // to the background scope, and the sort follows on the main thread.
            updateCategoryInDb(appsRestrictionCategory)
            listAdapter.notifyDataSetChanged()
        } else {
            scope.launch(Dispatchers.Default) {
                updateCategoryInDb(appsRestrictionCategory)
                // Sorted on the main thread, where the adapter and the search read allApps.
                withContext(Dispatchers.Main) {
                    allApps.sortBy { it.appName }
                    allApps.sortByDescending { it.isSelected }
                    updateSelectAllSwitch()
                    listAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Called once from onCreate. It loads the banner ad into rlAds before building the screen.
     */
    fun init() {
        AdsManager.initialize(this)
        AdsManager.loadBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        // Order matters: setupHintText stores senderType from the intent, and setupToolbar and
        // setupRecyclerView, which passes it to the adapter, read it afterwards.
        setupHintText()
        setupToolbar()
        setupClickListeners()
        setupRecyclerView()
        setupSearchEditor()
        setupSearchWatcher()
    }

    private fun setupHintText() {
        // A missing extra gives 0, which matches none of the cases here or in setupToolbar, so the
        // hint and title keep their layout text.
        senderType = intent.getIntExtra("sender", 0)
        when (senderType) {
            1 -> findViewById<AppCompatTextView>(ViewIds.tvNotifHideText)
                .setText(getString(R.string.notification_whitelis))

            2 -> findViewById<AppCompatTextView>(ViewIds.tvNotifHideText)
                .setText(getString(R.string.blocked_notification_text))

            3 -> findViewById<AppCompatTextView>(ViewIds.tvNotifHideText)
                .setText(
                    getString(R.string.notifications_from_apps_selected_will_be_hidden)
                )
        }
    }

    /**
     * Called by CustomRecyclerView with whether the list is empty. The select-all card comes back
     * only outside a search, because a search hides it.
     */
    override fun isEmpty(empty: Boolean) {
        if (empty) {
            findViewById<CardView>(ViewIds.cvSelectAll).visibility = View.GONE
        } else {
            if (!searchActive) findViewById<CardView>(ViewIds.cvSelectAll).visibility =
                View.VISIBLE
        }
    }

    private fun setupToolbar() {
        window.statusBarColor = Color.WHITE
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd)
            .setImageResource(R.drawable.ic_back)
        when (senderType) {
            1 -> findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)
                .setText(getString(R.string.whitelist_apps))

            2 -> findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)
                .setText(getString(R.string.blocked_content))

            3 -> findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)
                .setText(getString(R.string.blocked_app))
        }
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)
            .setOnClickListener(this@CommonAppCategorySelectionActivity)
        findViewById<SwitchCompat>(ViewIds.swSelectAll)
            .setOnCheckedChangeListener(this@CommonAppCategorySelectionActivity)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarAction)
            .setOnClickListener(this@CommonAppCategorySelectionActivity)
    }

    private fun setupSearchEditor() {
        // Pressing Done filters with the untrimmed text, unlike the watcher, which trims.
        // Returning false leaves the action unconsumed.
        findViewById<AppCompatEditText>(ViewIds.edtSearch).setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                filterApps(findViewById<EditText>(ViewIds.edtSearch).text.toString())
            }
            false
        }
    }

    private fun setupRecyclerView() {
        findViewById<CustomRecyclerView>(ViewIds.rvSelectedApp).setEmptyListener(
            this@CommonAppCategorySelectionActivity
        )
        // The spinner stays up until the background load below finishes.
        findViewById<ProgressBar>(ViewIds.pbApps).visibility = View.VISIBLE
        // The adapter is given allApps itself, so rows filled in by loadInstalledApps appear once
        // notifyDataSetChanged runs on the main thread.
        listAdapter = CategoryAppAdapter(
            this@CommonAppCategorySelectionActivity,
            allApps,
            this@CommonAppCategorySelectionActivity,
            senderType
        )
        findViewById<CustomRecyclerView>(ViewIds.rvSelectedApp).setAdapter(
            listAdapter
        )
        // Runs on Dispatchers.Default, which keeps database and package-manager reads off the main
        // thread; all view work is moved to Main.
        scope.launch {
            loadInstalledApps()
            filteredCount = allApps.size
            withContext(Dispatchers.Main) {
                updateSelectAllSwitch()
                findViewById<CustomRecyclerView>(ViewIds.rvSelectedApp).setEmptyView(
                    findViewById<View?>(R.id.llEmptyViewMain)
                )
                findViewById<CustomRecyclerView>(ViewIds.rvSelectedApp).setEmptyData(
                    getString(R.string.no_apps_found), false
                )
                findViewById<ProgressBar>(ViewIds.pbApps).visibility = View.GONE
                listAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun updateSelectAllSwitch() {
        // Example: 3 of 3 shown rows selected checks the switch, while 2 of 3 clears it.
        if (selectedCount == filteredCount) {
            // The listener is removed while isChecked is set, so this programmatic change does not
            // reach onCheckedChanged, which would rewrite every row in the database.
            findViewById<SwitchCompat>(ViewIds.swSelectAll).setOnCheckedChangeListener(null)
            findViewById<SwitchCompat>(ViewIds.swSelectAll).isChecked = true
            findViewById<SwitchCompat>(ViewIds.swSelectAll)
                .setOnCheckedChangeListener(this@CommonAppCategorySelectionActivity)
        } else {
            findViewById<SwitchCompat>(ViewIds.swSelectAll).setOnCheckedChangeListener(null)
            findViewById<SwitchCompat>(ViewIds.swSelectAll).isChecked = false
            findViewById<SwitchCompat>(ViewIds.swSelectAll)
                .setOnCheckedChangeListener(this@CommonAppCategorySelectionActivity)
        }
    }

    fun setSearchActive(searchActive: Boolean) {
        this.searchActive = searchActive
    }

    private fun setupSearchWatcher() {
        findViewById<AppCompatEditText>(ViewIds.edtSearch).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString().trim()
                // Empty text leaves the search and rebuilds state from allApps. selectedCount is
                // recounted from the isSelected flags, because taps during the search changed the
                // same objects.
                if (s.toString().length == 0) {
                    setSearchActive(false)
                    findViewById<CardView>(ViewIds.cvSelectAll).visibility = View.VISIBLE
                    allApps.sortBy { it.appName }
                    allApps.sortByDescending { it.isSelected }
                    selectedCount = 0
                    for (appsRestrictionCategory in allApps) {
                        if (appsRestrictionCategory.isSelected) selectedCount++
                    }
                    filteredCount = allApps.size
                    updateSelectAllSwitch()
                    // Swap the adapter back from filteredApps.
                    listAdapter.categoryApps = allApps
                    listAdapter.notifyDataSetChanged()
                    findViewById<EditText>(ViewIds.edtSearch).clearFocus()
                } else {
                    // A query containing a space empties the box. setText("") runs this watcher
                    // again with empty text, which takes the branch above and restores the full
                    // list, so no filter follows.
                    if (s.toString().contains(" ")) {
                        setSearchActive(true)
                        findViewById<CardView>(ViewIds.cvSelectAll).visibility = View.GONE
                        findViewById<EditText>(ViewIds.edtSearch).setText("")
                        return
                    }
                    // Reaching here, the text has no space, so trimming only drops other
                    // whitespace. A non-empty result hides the select-all card and filters.
                    if (query.length > 0) {
                        setSearchActive(true)
                        findViewById<CardView>(ViewIds.cvSelectAll).visibility = View.GONE
                        filterApps(query)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * Case-insensitive substring match on appName: the query "ma" keeps "Maps" and "Gmail". With
     * no match, filteredCount becomes 0.
     */
    private fun filterApps(query: String) {
        filteredApps.clear()
        for (app in allApps) {
            if (app.appName.contains(query, ignoreCase = true)) {
                filteredApps.add(app)
            }
        }
        filteredApps.sortBy { it.appName }
        filteredApps.sortByDescending { it.isSelected }
        filteredCount = filteredApps.size
        // From here the adapter shows filteredApps until the search text is cleared or back is
        // pressed.
        listAdapter.categoryApps = filteredApps
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Runs on the background scope. It clears allApps and selectedCount, then rebuilds both from
     * the stored rows and the launcher entries; the stored rows are read once, before the loop.
     */
    private fun loadInstalledApps() {
        allApps.clear()
        selectedCount = 0
        val categoryApps = NotificationsDatabase.getDatabase(this).getNotificationsDao().getAllCategoryApp()
        val installedApps = getLauncherActivities()
        for (resolveInfo in installedApps) {
            var isPackageStored = false
            for (appsRestrictionCategory in categoryApps) {
                // This app's own package is never listed.
                if (resolveInfo.activityInfo.packageName != packageName) {
                    if (resolveInfo.activityInfo.packageName == appsRestrictionCategory.packageName) {
                        // Counted before categorizeApp decides whether the row is shown. For
                        // senderType 1 to 3, a row equal to senderType is always added there, so
                        // the count matches the selected rows shown.
                        if (appsRestrictionCategory.category == senderType) selectedCount++
                        appsRestrictionCategory.appIcon =
                            packageManager
                                .getApplicationIcon(appsRestrictionCategory.packageName)
                        // Stored rows take the application label, while new rows below take the
                        // launcher activity's label.
                        appsRestrictionCategory.appName =
                            packageManager.getApplicationInfo(
                                appsRestrictionCategory.packageName,
                                PackageManager.GET_META_DATA
                            )
                                .loadLabel(packageManager).toString()
                        categorizeApp(appsRestrictionCategory)
                        isPackageStored = true
                    }
                }
            }
            // No stored row matched, so a fresh row holding only the package name is inserted and
            // shown.
            if (!isPackageStored && resolveInfo.activityInfo.packageName != packageName) {
                val dao = NotificationsDatabase.getDatabase(this).getNotificationsDao()
                dao.insertCategoryApp(AppsRestrictionCategory(packageName = resolveInfo.activityInfo.packageName))
                // Read back so later updates find the row by its generated id.
                val appsRestrictionCategory = dao.getAppRestrictionsCategory(resolveInfo.activityInfo.packageName)!!
                appsRestrictionCategory.appIcon =
                    packageManager
                        .getApplicationIcon(resolveInfo.activityInfo.packageName)
                appsRestrictionCategory.appName = resolveInfo
                    .loadLabel(packageManager).toString()
                allApps.add(appsRestrictionCategory)
            }
        }
        // Same ordering as in onCategoryClick: selected rows first, then by name.
        allApps.sortBy { it.appName }
        allApps.sortByDescending { it.isSelected }
    }

    /**
     * Sets isSelected from the stored category and decides whether the row joins allApps.
     * senderType 1 shows every row. Senders 2 and 3 leave out whitelisted rows (category 1): for
     * senderType 3, a row in category 2 is shown unselected and a row in category 1 is not shown.
     * Any other senderType adds nothing.
     */
    private fun categorizeApp(category: AppsRestrictionCategory) {
        when (senderType) {
            1 -> {
                if (category.category == 1) {
                    category.isSelected = true
                } else {
                    category.isSelected = false
                }
                allApps.add(category)
            }

            2 -> {
                if (category.category == 2) {
                    category.isSelected = true
                    allApps.add(category)
                } else if (category.category != 1) {
                    category.isSelected = false
                    allApps.add(category)
                }
            }

            3 -> {
                if (category.category == 3) {
                    category.isSelected = true
                    allApps.add(category)
                } else if (category.category != 1) {
                    category.isSelected = false
                    allApps.add(category)
                }
            }
        }
    }

    /**
     * A synchronous DAO update on whichever thread calls it, with the database looked up on each
     * call.
     */
    private fun updateCategoryInDb(category: AppsRestrictionCategory) {
        NotificationsDatabase.getDatabase(this).getNotificationsDao().updateAppsRestrictionsCategory(category)
    }

    override fun onBackPressed() {
        // With search text present, back only clears it. setText("") also triggers the watcher's
        // empty branch, which restores allApps and the counts.
        if (findViewById<AppCompatEditText>(ViewIds.edtSearch).text.toString().length > 0) {
            findViewById<AppCompatEditText>(ViewIds.edtSearch).setText("")
            searchActive = false
            listAdapter.categoryApps = allApps
            listAdapter.notifyDataSetChanged()
        } else {
            // With no search text, the activity closes and the interstitial is requested
            // afterwards.
            super.onBackPressed()
            AdsManager.showInterstitial(this)
        }
    }

    override fun onCancel() {
    }

    /**
     * Select-all acts on allApps, not on the filtered list, and writes every row to the database
     * on the calling thread. selectedCount follows, so later taps keep the switch right.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            for (category in allApps) {
                category.category = senderType
                category.isSelected = true
                updateCategoryInDb(category)
            }
            selectedCount = allApps.size
        } else {
            selectedCount = 0
            for (category in allApps) {
                category.category = 0
                category.isSelected = false
                updateCategoryInDb(category)
            }
        }
        // The list is not re-sorted here, so rows keep their current order until the next sort.
        listAdapter.notifyDataSetChanged()
    }

    override fun onClick(v: View?) {
        // Only the back icon is handled; other clicks do nothing.
        if (v != null && v.id == R.id.ivEnd) {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init runs on every creation, so each one reloads the list from the database.
        init()
    }

    override fun onDestroy() {
        // Cancelling drops the pending Main-thread updates once the activity is gone. A DAO call
        // already running is not interrupted, because coroutine cancellation is cooperative.
        if (scope.isActive) {
            scope.cancel()
        }
        super.onDestroy()
    }
}
