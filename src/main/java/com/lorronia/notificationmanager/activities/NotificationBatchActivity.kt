/*
 * Screen that shows the selected notification profile in a spinner, previews that profile's apps
 * in up to five slots, and lists the batch delivery times stored in NotificationsDatabase. init
 * runs in a fixed order: it makes sure AppPref holds a "profile" id, turns that id into a list
 * index, then builds the spinner and selects that index. The only caller of loadProfileApps is the
 * spinner's onItemSelected callback. loadProfileApps resolves icons and labels on an IO coroutine,
 * then swaps the list and draws the slots on the main thread. Batch times are added through the
 * time dialog and deleted through the adapter's item callback, and each change reschedules the
 * batch notifications.
 */
package com.lorronia.notificationmanager.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.google.gson.Gson
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener
import com.skydoves.powerspinner.PowerSpinnerView

import adapters.BatchTimeAdapter
import adapters.ProfileSpinnerAdapter
import app.consent.AdsView
import app.consent.BatchTimeListener
import app.consent.CategoryClickListener
import app.consent.ItemSelectListener
import d.a.a.timepicker.BatchTimeDialogFragment
import app.dialog.AdsManager
import app.dialog.getCurrentDialog
import app.dialog.scheduleBatchNotifications
import app.dialog.showDeleteDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationBatchActivity : BillingAdsActivity(), AdsView, View.OnClickListener, CategoryClickListener, ItemSelectListener, BatchTimeListener, OnSpinnerItemSelectedListener<Profiles> {
    lateinit var batchTimeAdapter: BatchTimeAdapter
    /**
     * Parsed from the current profile's appListJson by loadProfileApps. onCategoryClick edits it
     * in place and writes it back, so it must be loaded before any category click.
     */
    lateinit var appList: StringListModel
    lateinit var lstProfileNames: MutableList<Profiles>
    private var profileSpinnerAdapter: ProfileSpinnerAdapter? = null
    /**
     * A position in lstProfileNames, not a profile id. indexOfFirst leaves it at -1 when no
     * profile matches the stored id.
     */
    private var selectedProfileIndex = 0
    /**
     * Replaced with a new list on the main thread when a load finishes, so callers should not keep
     * a reference to an older instance.
     */
    lateinit var lstProfileApps: MutableList<AppsRestrictionCategory>
    /**
     * The same list object is handed to batchTimeAdapter, so removeAt followed by
     * notifyDataSetChanged keeps the two in step. setupBatchTimeList replaces both the list and
     * the adapter.
     */
    var batchTimings = mutableListOf<BatchTime>()

    /**
     * This scope is not tied to the activity lifecycle, so onDestroy has to cancel it by hand.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Holds the most recent profile load so that a newer selection can cancel it.
     */
    private var profileLoad: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Cancelling stops an unfinished load at its withContext step, so it never touches the views
     * of a destroyed activity.
     */
    override fun onDestroy() {
        if (scope.isActive)
            scope.cancel()
        super.onDestroy()
    }

    override fun getLayoutResId(): Int? = R.layout.activity_notification_batch_screen

    override fun getConsentCallback(): AdsView = this

    override fun onComplete() {
    }

    /**
     * Routes clicks by view id; the ids are registered in setupClickListeners. llBlockedApp5 is
     * the fifth slot, which shows the "view all" entry.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.llProfile -> openProfileList()
            R.id.llBlockedApp5 ->
                openBlockedAppsScreen()

            R.id.tvAdd -> showAddBatchTimeDialog()
        }
    }

    /**
     * Order matters. AdsManager.initialize runs before setupToolbar loads the banner.
     * ensureDefaultProfile writes the key that loadSelectedProfileIndex reads.
     * loadSelectedProfileIndex creates lstProfileApps and sets the index before
     * setupProfileSpinner selects it.
     */
    fun init() {
        AdsManager.initialize(this)
        setupToolbar()
        setupWindow()
        setupClickListeners()
        ensureDefaultProfile()
        loadSelectedProfileIndex()
        setupProfileSpinner()
        setupBatchTimeList()
    }

    private fun setupToolbar() {
        AdsManager.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        findViewById<AppCompatImageView>(R.id.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)
            .setImageResource(R.drawable.ic_back)

        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)
            .text = getString(R.string.batch_notification)
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd).setOnClickListener(this)
        // A touch outside the open spinner popup closes it through the companion helper.
        findViewById<PowerSpinnerView>(R.id.rlSelectProfile).apply {

            setOnSpinnerOutsideTouchListener { view, motionEvent ->
                dismissSpinnerOnTouchOutside(this@NotificationBatchActivity, view, motionEvent)
            }
        }
        findViewById<LinearLayout>(R.id.llProfile).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llBlockedApp5).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvAdd).setOnClickListener(this)
        findViewById<PowerSpinnerView>(R.id.rlSelectProfile).setOnSpinnerItemSelectedListener(this)
    }

    /**
     * "profile" stores a profile id, and -1 means it was never set. Example: on a fresh install
     * the read returns -1, so the id is set to 1.
     */
    private fun ensureDefaultProfile() {
        if (AppPref.getInstance().getValue("profile", -1) == -1) {
            AppPref.getInstance().setValue("profile", 1)
        }
    }

    /**
     * lstProfileApps starts empty here because onItemSelected clears it before the first load.
     */
    private fun loadSelectedProfileIndex() {
        lstProfileApps = ArrayList()
        lstProfileNames = NotificationsDatabase.getDatabase(this)
            .getNotificationsDao().getAllProfiles()
            .toMutableList()
        // Example: profiles with ids [1, 3, 7] and a stored id of 3 give index 1.
        selectedProfileIndex = lstProfileNames.indexOfFirst { it.id == AppPref.getInstance().getValue("profile", 1)!! }
    }

    /**
     * Reads the profiles from the database on every call so that additions, deletions and renames
     * appear. This method does not recompute selectedProfileIndex, so callers must set it first
     * whenever the list may have shifted.
     */
    private fun setupProfileSpinner() {
        lstProfileNames = NotificationsDatabase.getDatabase(this)
            .getNotificationsDao().getAllProfiles()
            .toMutableList()

        profileSpinnerAdapter = ProfileSpinnerAdapter(
            findViewById(R.id.rlSelectProfile),
            lstProfileNames,
            this
        )

        findViewById<PowerSpinnerView>(R.id.rlSelectProfile)
            .setSpinnerAdapter(profileSpinnerAdapter!!)

        findViewById<PowerSpinnerView>(R.id.rlSelectProfile)
            .selectItemByIndex(selectedProfileIndex)
    }

    /**
     * position indexes lstProfileNames. The profile row is read again by id so the latest
     * appListJson is used rather than the copy held in the list. The slots are hidden first so the
     * previous profile's apps do not stay on screen while this one loads.
     */
    private fun loadProfileApps(position: Int) {
        hideBlockedAppSlots()
        findViewById<ProgressBar>(R.id.pbBlockedApps).visibility = View.VISIBLE

        val selectedProfile = NotificationsDatabase.getDatabase(this)
            .getNotificationsDao()
            .getProfile(lstProfileNames[position].id)
        // Each entry of data carries a packageName and an isSelected flag.
        appList = Gson().fromJson(selectedProfile!!.appListJson, StringListModel::class.java)
        // Cleared on the main thread. The background loop fills its own list, which replaces this
        // one on the main thread, and a newer load cancels this one, so profiles do not mix.
        lstProfileApps.clear()
        profileLoad?.cancel()

        profileLoad = scope.launch(Dispatchers.IO) {
            // The loop fills a local list so the list on the main thread is never changed from the
            // IO thread.
            val loadedApps: MutableList<AppsRestrictionCategory> = ArrayList()
            for (appsRestrictionCategory in appList.data) {
                try {
                    // A fresh object is built for each stored entry, keeping its packageName and
                    // isSelected and adding an icon and label from PackageManager.
                    val app = AppsRestrictionCategory(packageName = appsRestrictionCategory.packageName).apply {
                        appIcon = packageManager.getApplicationIcon(appsRestrictionCategory.packageName)
                        appName = packageManager.getApplicationInfo(
                            appsRestrictionCategory.packageName, 0
                        ).loadLabel(packageManager).toString()
                        isSelected = appsRestrictionCategory.isSelected
                    }
                    loadedApps.add(app)
                } catch (e: PackageManager.NameNotFoundException) {
                    // App is no longer installed; skip it
                }
            }

            // Views can only be touched on the main thread.
            withContext(Dispatchers.Main) {
                lstProfileApps = loadedApps
                // This checks the stored list, not loadedApps. If every stored package has been
                // uninstalled, this branch is skipped, but refreshBlockedAppSlots(0) still shows
                // the "no apps found" message.
                if (appList.data.isEmpty()) {
                    findViewById<ProgressBar>(R.id.pbBlockedApps).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tvNoAppsFound).visibility = View.VISIBLE
                }
                refreshBlockedAppSlots(lstProfileApps.size)
            }
        }
    }

    /**
     * Hides the progress bar, then sorts by name with AppNameComparator before filling the slots,
     * so the first four slots show the names that sort first.
     */
    private fun refreshBlockedAppSlots(size: Int) {
        findViewById<ProgressBar>(R.id.pbBlockedApps).visibility = View.GONE

        if (lstProfileApps.size > 1)
            lstProfileApps.sortWith(AppNameComparator())

        when {
            // With zero apps the slots collapse and the empty message shows. The later size <= 4
            // branch then iterates an empty list and does nothing.
            size == 0 -> showNoAppsMessage()
        }

        when {
            // More than four apps fills slots 1 to 4 and turns slot 5 into a "view all" entry with
            // a count of the remaining apps.
            size > 4 -> {
                showBlockedAppSlots()
                findViewById<AppCompatImageView>(R.id.ivAppIcon1).setImageDrawable(lstProfileApps[0].appIcon)
                findViewById<AppCompatImageView>(R.id.ivAppIcon2).setImageDrawable(lstProfileApps[1].appIcon)
                findViewById<AppCompatImageView>(R.id.ivAppIcon3).setImageDrawable(lstProfileApps[2].appIcon)
                findViewById<AppCompatImageView>(R.id.ivAppIcon4).setImageDrawable(lstProfileApps[3].appIcon)
                findViewById<AppCompatTextView>(R.id.tv1).text = lstProfileApps[0].appName
                findViewById<AppCompatTextView>(R.id.tv2).text = lstProfileApps[1].appName
                findViewById<AppCompatTextView>(R.id.tv3).text = lstProfileApps[2].appName
                findViewById<AppCompatTextView>(R.id.tv4).text = lstProfileApps[3].appName
                findViewById<AppCompatTextView>(R.id.tvViewMore).visibility = View.VISIBLE
                // Example: 7 apps show "3+".
                findViewById<AppCompatTextView>(R.id.tvViewMore).text = "${lstProfileApps.size - 4}+"
                findViewById<AppCompatTextView>(R.id.tv5).text = getString(R.string.view_all)
            }
            // Only the slots for indexes that exist become visible; the rest stay INVISIBLE from
            // hideBlockedAppSlots. With four or fewer apps, llBlockedApp5 also stays INVISIBLE,
            // and an invisible view receives no clicks.
            size <= 4 -> {
                lstProfileApps.forEachIndexed { index, category ->
                    when (index) {
                        0 -> {
                            findViewById<LinearLayout>(R.id.llBlockedApp1).visibility = View.VISIBLE
                            findViewById<AppCompatImageView>(R.id.ivAppIcon1).setImageDrawable(category.appIcon)
                            findViewById<AppCompatTextView>(R.id.tv1).text = category.appName
                        }
                        1 -> {
                            findViewById<LinearLayout>(R.id.llBlockedApp2).visibility = View.VISIBLE
                            findViewById<AppCompatImageView>(R.id.ivAppIcon2).setImageDrawable(category.appIcon)
                            findViewById<AppCompatTextView>(R.id.tv2).text = category.appName
                        }
                        2 -> {
                            findViewById<LinearLayout>(R.id.llBlockedApp3).visibility = View.VISIBLE
                            findViewById<AppCompatImageView>(R.id.ivAppIcon3).setImageDrawable(category.appIcon)
                            findViewById<AppCompatTextView>(R.id.tv3).text = category.appName
                        }
                        3 -> {
                            findViewById<LinearLayout>(R.id.llBlockedApp4).visibility = View.VISIBLE
                            findViewById<AppCompatImageView>(R.id.ivAppIcon4).setImageDrawable(category.appIcon)
                            findViewById<AppCompatTextView>(R.id.tv4).text = category.appName
                        }
                    }
                }
            }
        }
    }

    /**
     * GONE collapses the slot rows, unlike hideBlockedAppSlots. llBlockedApp5 is not touched and
     * keeps whatever state it had before.
     */
    private fun showNoAppsMessage() {
        findViewById<LinearLayout>(R.id.llBlockedApp1).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llBlockedApp2).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llBlockedApp3).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llBlockedApp4).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvViewMore).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvNoAppsFound).visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps each slot's space in the layout while a load runs, so the rows do not jump.
     */
    private fun hideBlockedAppSlots() {
        findViewById<LinearLayout>(R.id.llBlockedApp1).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.llBlockedApp2).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.llBlockedApp3).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.llBlockedApp4).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.llBlockedApp5).visibility = View.INVISIBLE
        findViewById<AppCompatTextView>(R.id.tvNoAppsFound).visibility = View.GONE
    }

    private fun showBlockedAppSlots() {
        findViewById<LinearLayout>(R.id.llBlockedApp1).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llBlockedApp2).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llBlockedApp3).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llBlockedApp4).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llBlockedApp5).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvNoAppsFound).visibility = View.GONE
    }

    /**
     * onActivityResult branches on the result extras, not on this request code.
     */
    private fun openBlockedAppsScreen() {
        startActivityForResult(Intent(this, BlockedAppsActivity::class.java), 3)
    }

    private fun openProfileEditor() {
        navigateToDifferentScreen(Intent(this, ProfileEditActivity::class.java))
    }

    private fun openProfileList() {
        startActivityForResult(Intent(this, ProfileListActivity::class.java), 1)
    }

    /**
     * Builds a new list and a new adapter from the database each time, which makes an inserted row
     * appear without any manual adapter notification.
     */
    private fun setupBatchTimeList() {
        batchTimings = loadBatchTimings().toMutableList()
        batchTimeAdapter = BatchTimeAdapter(this, batchTimings, this)
        findViewById<CustomRecyclerView>(R.id.rvBatchTiming).adapter = batchTimeAdapter
    }

    private fun loadBatchTimings(): List<BatchTime> {
        return NotificationsDatabase.getDatabase(this).getNotificationsDao().getAllBatchTimings()
    }

    private fun showAddBatchTimeDialog() {
        BatchTimeDialogFragment(this).show(supportFragmentManager, "")
    }

    /**
     * Inserts the new time, rebuilds the list from the database, then reschedules so the new row
     * is included.
     */
    override fun onTimeSelected(time: Long) {
        val batchTiming = BatchTime(0L, time)
        NotificationsDatabase.getDatabase(this).getNotificationsDao().insertBatchTiming(batchTiming)
        setupBatchTimeList()
        scheduleBatchNotifications(this)
    }

    /**
     * The action strings come from BatchTimeAdapter. "edit" opens ProfileEditActivity and does not
     * use pos.
     */
    override fun onItemSelected(pos: Int, action: String?) {
        if (action == "delete") {
            deleteBatchTime(pos)
        } else if (action == "edit") {
            openProfileEditor()
        }
    }

    /**
     * Nothing is deleted unless the user confirms in showDeleteDialog. The callback then deletes
     * the database row for the entity at pos, removes it from the shared list, reschedules,
     * refreshes the adapter, and closes the dialog if it is still showing.
     */
    private fun deleteBatchTime(pos: Int) {
        showDeleteDialog {
            NotificationsDatabase.getDatabase(this).getNotificationsDao().deleteBatchTiming(batchTimings[pos])
            batchTimings.removeAt(pos)
            scheduleBatchNotifications(this)
            batchTimeAdapter.notifyDataSetChanged()
            if (getCurrentDialog()?.isShowing == true) {
                getCurrentDialog()?.dismiss()
            }
        }
    }

    /**
     * Flips the flag on the clicked item and does not use switchState. It copies the new flag into
     * appList.data[pos], serializes the whole list back into the profile at selectedProfileIndex,
     * and saves that profile.
     */
    override fun onCategoryClick(appsRestrictionCategory: AppsRestrictionCategory?, pos: Int, switchState: Boolean) {
        appsRestrictionCategory!!.isSelected = !appsRestrictionCategory.isSelected
        val profile = lstProfileNames[selectedProfileIndex]
        appList.data[pos].isSelected = appsRestrictionCategory.isSelected
        profile.appListJson = Gson().toJson(appList)
        NotificationsDatabase.getDatabase(this).getNotificationsDao().updateProfile(profile)
    }

    /**
     * Branches on the result extras in the order add, delete, edit, and only the first match runs.
     * The add branch keeps the current selectedProfileIndex.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("add", false)) {
            // Profile added - refresh the spinner
            setupProfileSpinner()
            return
        }
        else if(resultCode == RESULT_OK && data != null && data.getBooleanExtra("delete", false)) {
            lstProfileNames = NotificationsDatabase.getDatabase(this).getNotificationsDao().getAllProfiles().toMutableList()
            // Example: with remaining ids [1, 4] and a stored id of 5 that was just deleted, the
            // lookup gives -1 and the code below replaces it with 1, the profile with id 4.
            selectedProfileIndex = lstProfileNames.indexOfFirst { it.id == AppPref.getInstance().getValue("profile", 1)!! }
            // Selected profile no longer exists; fall back to index 1
            if(selectedProfileIndex == -1) {
                selectedProfileIndex = 1
            }
            setupProfileSpinner()
        }
        else if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("edit", false)) {

            // After an edit the profile's name and app list may have changed, so the spinner is
            // rebuilt, which reloads the apps for the current index.
            setupProfileSpinner()
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        AdsManager.showInterstitial(this)
    }

    /**
     * Saves the new id so that it is restored on the next launch, then loads that profile's apps
     * by position.
     */
    override fun onItemSelected(oldIndex: Int, oldItem: Profiles?, newIndex: Int, newItem: Profiles) {
        lstProfileApps.clear()
        AppPref.getInstance().setValue("profile", newItem.id)
        selectedProfileIndex = newIndex
        loadProfileApps(selectedProfileIndex)
    }
    companion object {
        /**
         * The view and motionEvent arguments are not used; any outside touch simply closes the
         * popup.
         */
        private fun dismissSpinnerOnTouchOutside(
            context: NotificationBatchActivity,
            view: View?,
            motionEvent: MotionEvent?
        ) {
            context.findViewById<PowerSpinnerView>(R.id.rlSelectProfile).dismiss()
        }
    }

}
