/*
 * Shows stored notifications grouped by the app that posted them, with search, a date-filter
 * popup, pinning, sharing and multi-select delete. init wires the views and listeners, then starts
 * fetchNotifications. That reads every row on an IO coroutine, builds one group per package with
 * its label and icon, sorts pinned groups first and newest first, and hands the list to
 * GroupNotificationAdapter on the main thread. The adapter's groupNotifications is switched
 * between the master lstGroupedNotifications and the shared lstFilteredGroups, which search and
 * both date filters refill; selection, select-all and delete act on whichever list is shown.
 * Tapping a group outside selection mode opens NotificationDetailActivity with request code 10,
 * and an OK result reloads everything.
 */
package com.lorronia.notificationmanager.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.lorronia.notificationmanager.R.id as ViewIds
import adapters.GroupNotificationAdapter
import app.consent.AdsView
import app.consent.PackageActionListener
import app.consent.ToggleListener
import app.dialog.AdsManager
import app.dialog.AppSettings
import app.dialog.getCurrentDialog
import app.dialog.showDeleteDialog
import app.dialog.buildNotificationSummary
import com.common.module.view.CustomRecyclerView
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.GroupNotificationHistoryModel
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the adapter's toggle and package-action listener, and as the click and checked-change
 * listener for the toolbar icons, the popup rows and the select-all checkbox.
 */
class NotificationHistoryActivity : BillingAdsActivity(), AdsView,
    ToggleListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    PackageActionListener {

    private var cbDate: AppCompatCheckBox? = null
    private var cbLastWeek: AppCompatCheckBox? = null
    private var cbLastMonth: AppCompatCheckBox? = null
    private var rlDate: RelativeLayout? = null
    private var rlLastWeek: RelativeLayout? = null
    private var rlLastMonth: RelativeLayout? = null
    private var filterPopup: PopupWindow? = null
    private var filterPopupView: View? = null


    /**
     * Every row returned by the DAO, assigned on the IO coroutine and read by groupNotifications
     * straight after.
     */
    private lateinit var lstNotifications: List<AppNotification>
    private lateinit var notificationHistoryAdapter: GroupNotificationAdapter
    /**
     * The master grouped list, created anew on each fetch; the adapter is rebuilt with the new
     * instance at the same time.
     */
    private lateinit var lstGroupedNotifications: MutableList<GroupNotificationHistoryModel>

    /**
     * While true, a toggle from the adapter flips a group's selection instead of opening its
     * details.
     */
    private var isSelectionMode = false
    /**
     * Kept in step with the number of selected groups by onToggled, onCheckedChanged,
     * deleteSelectedNotifications and onBackPressed.
     */
    private var selectedCount: Int = 0
    /**
     * Shared by search and both date filters; each clears and refills it, so only the latest
     * result survives.
     */
    private var lstFilteredGroups: MutableList<GroupNotificationHistoryModel> = mutableListOf()
    private var showingAll = true
    private var isSearching = false
    /**
     * Scope on the IO dispatcher with no parent lifecycle; onDestroy cancels it.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.IO)

    override fun getLayoutResId(): Int? = R.layout.activity_notification_history


    /**
     * setupFilterPopup must run before setupClickListeners, because the popup rows rlDate,
     * rlLastWeek and rlLastMonth are found there; otherwise the safe calls would silently attach
     * no listener. The adapter only exists once the fetch posts back to the main thread.
     */
    fun init() {
        AdsManager.initialize(this)
        AdsManager.loadBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        setupStatusBar()
        setupRecyclerView()
        setupToolbar()
        setupFilterPopup()
        setupClickListeners()
        fetchNotifications()
        setupSearch()
    }

    private fun setupStatusBar() {
        window.statusBarColor = Color.WHITE
    }

    private fun setupSearch() {
        findViewById<AppCompatEditText>(ViewIds.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Three cases: an empty trimmed query restores the master list, raw text with a space
            // is cleared, and any other text filters by app name.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString().trim()
                if (query.isEmpty()) {
                    setSearching(false)
                    // Sort categories by app name and update grouped notifications
                    AppSettings.restrictionCategories.sortBy { it.appName }
                    // Puts the master list back in the adapter, undoing any search or date filter
                    // result.
                    notificationHistoryAdapter.groupNotifications = lstGroupedNotifications
                    refreshAdapter()
                    findViewById<AppCompatEditText>(ViewIds.edtSearch).clearFocus()
                    return
                }
                // A space in the raw text sets searching and clears the field. That re-enters this
                // callback with an empty query, which restores the full list, and nothing is left to
                // filter.
                if (s.toString().contains(" ")) {
                    setSearching(true)
                    findViewById<AppCompatEditText>(ViewIds.edtSearch).setText("")
                    return
                }
                // For example, typing "ma" keeps only groups whose appName contains "ma", ignoring
                // case.
                if (query.isNotEmpty()) {
                    setSearching(true)
                    filterByQuery(query)
                }
            }


            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
            getString(R.string.notification_history)
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatImageView>(ViewIds.ivSort).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivDelete).visibility = View.GONE
        findViewById<AppCompatCheckBox>(ViewIds.cbSelect).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivSort).setImageResource(R.drawable.ic_sort)
    }

    private fun setupRecyclerView() {
        // Registers llEmptyViewMain and the no-notifications text with the list view.
        findViewById<CustomRecyclerView>(ViewIds.rvNotificationHistory).setEmptyView(findViewById(R.id.llEmptyViewMain))
        findViewById<CustomRecyclerView>(ViewIds.rvNotificationHistory).setEmptyData(
            getString(R.string.no_notifications),
            false
        )
        // The progress bar stays visible until the fetch hides it on the main thread.
        findViewById<ProgressBar>(ViewIds.pbProgressApp).visibility = View.VISIBLE
    }

    private fun setupFilterPopup() {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        filterPopupView = inflater.inflate(R.layout.layout_filter_popup, null)
        filterPopup?.showAtLocation(filterPopupView, Gravity.BOTTOM, 0, 40)
        // The popup wraps its content, and showFilterPopup makes it focusable just before it is
        // shown.
        filterPopup = PopupWindow(filterPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cbDate = filterPopupView?.findViewById(R.id.cbDate)
        cbLastWeek = filterPopupView?.findViewById(R.id.cbLastWeek)
        cbLastMonth = filterPopupView?.findViewById(R.id.cbLastMonth)
        rlDate = filterPopupView?.findViewById(R.id.rlDate)
        rlLastWeek = filterPopupView?.findViewById(R.id.rlLastWeek)
        rlLastMonth = filterPopupView?.findViewById(R.id.rlLastMonth)
        // The Date row starts checked, to match the initial state in which the whole master list
        // is shown.
        cbDate?.isChecked = true
        cbLastWeek?.isChecked = false
        cbLastMonth?.isChecked = false
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivSort).setOnClickListener(this)
        findViewById<AppCompatCheckBox>(ViewIds.cbSelect).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivDelete).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setOnClickListener(this)
        rlDate?.setOnClickListener(this)
        rlLastWeek?.setOnClickListener(this)
        rlLastMonth?.setOnClickListener(this)
    }

    private fun fetchNotifications() {
        // The database read and the package-manager lookups in groupNotifications both run on this
        // IO coroutine.
        coroutineScope.launch(Dispatchers.IO) {
            lstNotifications =
                NotificationsDatabase.getDatabase(this@NotificationHistoryActivity)
                    .getNotificationsDao().getAllNotifications().toMutableList()
            groupNotifications()

            // Two stable sorts: the second orders by pin state and keeps the time order inside
            // each half. Pinned A at 5, B at 9 and pinned C at 7 sort by time to B, C, A, then by
            // pin to C, A, B.
            lstGroupedNotifications.sortByDescending { it.lastNotificationTime }
            lstGroupedNotifications.sortByDescending { it.isPinned }

            withContext(Dispatchers.Main) {
                findViewById<ProgressBar>(ViewIds.pbProgressApp).visibility = View.GONE
                // The adapter receives the master list itself, so later in-place sorts and
                // removals show after a refresh without rebuilding it.
                notificationHistoryAdapter = GroupNotificationAdapter(
                    this@NotificationHistoryActivity,
                    lstGroupedNotifications,
                    this@NotificationHistoryActivity,
                    this@NotificationHistoryActivity
                )
                findViewById<CustomRecyclerView>(ViewIds.rvNotificationHistory).setAdapter(
                    notificationHistoryAdapter
                )
            }
        }
    }

    /**
     * Groups are matched by packageName with a linear search. Each later notification overwrites
     * lastNotificationTime, so it ends as the notifTime of the group's last entry in the DAO's
     * order. Every notification also gets its group's appName and drawable.
     */
    private fun groupNotifications() {
        lstGroupedNotifications = mutableListOf()
        lstNotifications.forEach { notification ->
            val existingGroup =
                lstGroupedNotifications.find { it.packageName == notification.packageName }
            if (existingGroup != null) {
                existingGroup.lstNotifications.add(notification)
                existingGroup.lastNotificationTime = notification.notifTime
                notification.appName = existingGroup.appName
                notification.drawable = existingGroup.appIcon
            } else {
                // Runs on the IO thread. An app that has posted and since been uninstalled gets the
                // default activity icon and its package name as the label.
                val icon = try {
                    packageManager.getApplicationIcon(notification.packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    packageManager.defaultActivityIcon
                }
                val name = try {
                    packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(
                            notification.packageName,
                            0
                        )
                    ).toString()
                } catch (e: PackageManager.NameNotFoundException) {
                    notification.packageName
                }
                val notifications = mutableListOf<AppNotification>()
                notification.appName = name
                notification.drawable = icon
                notifications.add(notification)
                val group = GroupNotificationHistoryModel(
                    false,
                    notification.notifTime,
                    notification.packageName,
                    name,
                    icon,
                    notifications
                )
                // One restriction-category lookup per new package supplies the group's initial pin
                // state.
                val category = NotificationsDatabase.getDatabase(this@NotificationHistoryActivity)
                    .getNotificationsDao().getAppRestrictionsCategory(notification.packageName)
                group.isPinned = category!!.isPinned
                lstGroupedNotifications.add(group)
            }
        }
        // Builds each group's preview list from the last four entries of lstNotifications,
        // reversed. With 6 notifications, indices 2..5 are copied and then reversed to 5,4,3,2.
        // With four or fewer, the full list is reversed instead.
        lstGroupedNotifications.forEach {
            if (it.lstNotifications.size > 4) {
                val sublist: MutableList<AppNotification> = mutableListOf()
                for (i in it.lstNotifications.size - 4 until it.lstNotifications.size)
                    sublist.add(it.lstNotifications[i])
                it.lstShortNotifications = sublist
            } else {
                // This shares the same list object as lstNotifications, so the reverse() below also
                // reverses the full list for groups of four or fewer. Groups of five or more keep
                // their full list in the original order, because they get a separate copy.
                it.lstShortNotifications = it.lstNotifications
            }
            it.lstShortNotifications?.reverse()
        }
    }

    private fun showFilterPopup(anchor: View) {
        // Shown as a drop-down below the sort icon.
        filterPopup?.isFocusable = true
        filterPopup?.showAsDropDown(anchor)
    }

    /**
     * position indexes the adapter's current list, which may be filtered or searched. In selection
     * mode the group's flag flips and selectedCount moves by one; otherwise the group's details
     * open.
     */
    override fun onToggled(position: Int, isChecked: Boolean) {
        if (isSelectionMode) {
            val group = notificationHistoryAdapter.groupNotifications[position]
            group.isSelected = !group.isSelected
            if (group.isSelected) {
                selectedCount++
            } else {
                selectedCount--
            }
            // When the count falls to zero, selection mode ends and the toolbar returns to the
            // sort icon.
            if (selectedCount == 0) {
                isSelectionMode = false
            }
            if (isSelectionMode) {
                findViewById<AppCompatImageView>(ViewIds.ivSort).visibility = View.GONE
                findViewById<AppCompatImageView>(ViewIds.ivDelete).visibility = View.VISIBLE
                findViewById<AppCompatCheckBox>(ViewIds.cbSelect).visibility = View.VISIBLE
            } else {
                resetSelectionUi()
            }
            // The select-all checkbox counts as checked only when every group shown, under any
            // filter or search, is selected.
            if (selectedCount == notificationHistoryAdapter.groupNotifications.size) {
                // The listener is detached while isChecked is set, so this programmatic change
                // does not run selectAll or deselectAll through onCheckedChanged. With three
                // groups shown and all three selected, the box becomes checked.
                findViewById<AppCompatCheckBox>(ViewIds.cbSelect).setOnCheckedChangeListener(null)
                findViewById<AppCompatCheckBox>(ViewIds.cbSelect).isChecked = true
                findViewById<AppCompatCheckBox>(ViewIds.cbSelect).setOnCheckedChangeListener(this)
            } else {
                findViewById<AppCompatCheckBox>(ViewIds.cbSelect).setOnCheckedChangeListener(null)
                findViewById<AppCompatCheckBox>(ViewIds.cbSelect).isChecked = false
                findViewById<AppCompatCheckBox>(ViewIds.cbSelect).setOnCheckedChangeListener(this)
            }
            // Only the toggled row is redrawn.
            notificationHistoryAdapter.notifyItemChanged(position)
        } else {
            openNotificationDetail(position)
        }
    }

    private fun openNotificationDetail(position: Int) {
        // Request code 10 is the one onActivityResult checks before reloading.
        startActivityForResult(
            Intent(
                this, NotificationDetailActivity::class.java
            ).apply {
                val group = notificationHistoryAdapter.groupNotifications[position]
                // The group's notification list goes through AppSettings.notifications rather than
                // the intent; only the app name travels as an extra.
                AppSettings.notifications = group.lstNotifications
                putExtra("app_name", group.appName)
            }, 10
        )
    }

    override fun onPackageAction(action: String, position: Int) {
        // position refers to the list the adapter shows now, which may be filtered.
        val group = notificationHistoryAdapter.groupNotifications[position]
        when (action) {
            "share" -> {
                // Shares lstShortNotifications, the group's last four entries in reversed order.
                val summary =
                    buildNotificationSummary(group.lstShortNotifications)
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, summary)
                }
                // Sends the ACTION_SEND intent straight to startActivity, without a chooser.
                startActivity(shareIntent)
            }

            "pin" -> {
                group.isPinned = !group.isPinned
                val dao = NotificationsDatabase.getDatabase(this@NotificationHistoryActivity)
                    .getNotificationsDao()
                // Saves the pin state by package, so the category lookup in the next fetch reads
                // it back.
                dao.updatePinned(group.packageName, group.isPinned)
                // Re-sorts the master list with the same time-then-pin order as
                // fetchNotifications; lstFilteredGroups is not re-sorted.
                lstGroupedNotifications.sortByDescending { it.lastNotificationTime }
                lstGroupedNotifications.sortByDescending { it.isPinned }
                refreshAdapter()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // ivEnd carries the back icon set in setupToolbar.
            R.id.ivEnd -> onBackPressed()

            R.id.ivSort -> {
                v?.let {
                    showFilterPopup(it)
                }
            }

            R.id.rlDate, R.id.rlLastMonth, R.id.rlLastWeek -> v?.let {
                onFilterOptionClicked(it)
            }

            // Passes deleteSelectedNotifications to the delete dialog as its action.
            R.id.ivDelete -> showDeleteDialog {
                deleteSelectedNotifications()
            }
        }
    }

    private fun deselectAll() {
        // Clears the flag on every group in the master list, including groups a filter hides.
        for (i in lstGroupedNotifications) i.isSelected = false
        refreshAdapter()
    }

    private fun refreshAdapter() {
        notificationHistoryAdapter.notifyDataSetChanged()
    }

    private fun selectAll() {
        // Only the groups shown are selected; a filter or search keeps the others out of a delete.
        for (group in notificationHistoryAdapter.groupNotifications) group.isSelected = true
        refreshAdapter()
    }

    /**
     * Runs only when the user taps cbSelect, since the code detaches this listener before changing
     * the box itself. Unchecking ends selection mode entirely, not just the selection.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            selectAll()
            selectedCount = notificationHistoryAdapter.groupNotifications.size
        } else {
            isSelectionMode = false
            selectedCount = 0
            resetSelectionUi()
            deselectAll()
        }
    }

    private fun deleteSelectedNotifications() {
        // Removing through the iterator allows deletion while looping without a
        // ConcurrentModificationException.
        val notificationsIterator = lstGroupedNotifications.iterator()
        while (notificationsIterator.hasNext()) {
            val group = notificationsIterator.next()
            if (group.isSelected) {
                // The group leaves both the master list and the filtered list that a date filter
                // or a search shows, so choosing "All" later does not bring it back.
                notificationsIterator.remove()
                lstFilteredGroups.remove(group)
                // Deletes the stored rows by package name, one DAO call per selected group.
                NotificationsDatabase.getDatabase(this).getNotificationsDao()
                    .deleteNotifications(group.packageName)
            }
        }
        refreshAdapter()
        // Dismisses the confirmation dialog if it is still open.
        if (getCurrentDialog() != null && getCurrentDialog()!!.isShowing()) getCurrentDialog()?.dismiss()
        selectedCount = 0
        isSelectionMode = false
        resetSelectionUi()
    }

    private fun resetSelectionUi() {
        findViewById<AppCompatImageView>(ViewIds.ivSort).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivDelete).visibility = View.GONE
        findViewById<AppCompatCheckBox>(ViewIds.cbSelect).visibility = View.GONE
    }

    /**
     * The cutoff is now minus seven days; a group stays only if its lastNotificationTime is
     * strictly later. At noon on the 10th, a group last seen at noon on the 3rd is dropped.
     */
    private fun filterLastWeek() {
        showingAll = false
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, -7)
        lstFilteredGroups.clear()
        lstGroupedNotifications.forEach {
            if (it.lastNotificationTime > calendar.timeInMillis)
                lstFilteredGroups.add(it)
        }
        // The adapter now points at the filtered list until another filter, the search or back
        // restores the master list.
        notificationHistoryAdapter.groupNotifications = lstFilteredGroups
        refreshAdapter()
    }

    private fun filterLastMonth() {
        showingAll = false
        val calendar = Calendar.getInstance()
        // Thirty days back, not one calendar month.
        calendar.add(Calendar.DAY_OF_MONTH, -30)
        lstFilteredGroups.clear()
        lstGroupedNotifications.forEach {
            if (it.lastNotificationTime > calendar.timeInMillis)
                lstFilteredGroups.add(it)
        }
        notificationHistoryAdapter.groupNotifications = lstFilteredGroups
        refreshAdapter()
    }

    /**
     * Each row checks its own box and unchecks the others. clearSearch runs first, because
     * clearing the text can make the search watcher put the master list back; the filter applied
     * afterwards is the one that stays.
     */
    private fun applyDateFilter(id: Int) {
        when (id) {
            R.id.rlDate -> {
                cbDate?.isChecked = true
                cbLastWeek?.isChecked = false
                cbLastMonth?.isChecked = false
                clearSearch()
                showAllGroups()
            }

            R.id.rlLastMonth -> {
                cbLastWeek?.isChecked = false
                cbDate?.isChecked = false
                cbLastMonth?.isChecked = true
                clearSearch()
                filterLastMonth()
            }

            R.id.rlLastWeek -> {
                cbLastWeek?.isChecked = true
                cbDate?.isChecked = false
                cbLastMonth?.isChecked = false
                clearSearch()
                filterLastWeek()
            }
        }
    }

    private fun onFilterOptionClicked(view: View) {
        applyDateFilter(view.id)
        // The popup closes after the filter has been applied.
        filterPopup?.dismiss()
    }

    private fun showAllGroups() {
        showingAll = true
        notificationHistoryAdapter.groupNotifications = lstGroupedNotifications
        refreshAdapter()
    }

    private fun clearSearch() {
        findViewById<AppCompatEditText>(ViewIds.edtSearch).clearFocus()
        findViewById<AppCompatEditText>(ViewIds.edtSearch).setText("")
        isSearching = false
    }

    /**
     * Always searches the master list, so any date filter is replaced. Matches are ordered by app
     * name, then selected groups are moved first with the name order kept.
     */
    private fun filterByQuery(query: String) {
        lstFilteredGroups.clear()
        lstGroupedNotifications.forEach {
            if (it.appName.contains(query, true)) {
                lstFilteredGroups.add(it)
            }
        }
        lstFilteredGroups.sortBy { it.appName }
        lstFilteredGroups.sortByDescending { it.isSelected }
        notificationHistoryAdapter.groupNotifications = lstFilteredGroups
        refreshAdapter()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the detail screen refetches, which rebuilds the groups and the
        // adapter and drops any selection or filter.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                fetchNotifications()
            }
        }
    }

    override fun onBackPressed() {
        // Back first clears a non-empty search, then ends selection mode, and only after that
        // leaves the screen and shows an interstitial.
        if (findViewById<AppCompatEditText>(ViewIds.edtSearch).text.toString().isNotEmpty()) {
            findViewById<AppCompatEditText>(ViewIds.edtSearch).setText("")
            isSearching = false
            notificationHistoryAdapter.groupNotifications = lstGroupedNotifications
            refreshAdapter()
            return
        }
        if (isSelectionMode) {
            selectedCount = 0
            isSelectionMode = false
            deselectAll()
            resetSelectionUi()
        } else {
            super.onBackPressed()
            AdsManager.showInterstitial(this)
        }
    }

    fun isSelectionMode(): Boolean {
        return isSelectionMode
    }

    fun isSearchingState(): Boolean {
        return isSearching
    }

    /**
     * The only way in this class for isSelectionMode to become true; selectedCount is not changed
     * here.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        isSelectionMode = selectionMode
    }

    fun setSearching(searching: Boolean) {
        this.isSearching = searching
    }

    override fun onComplete() {

    }

    /**
     * init looks up views, so it runs after super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        // Cancels a fetch that may still be pending when the activity is destroyed.
        if (coroutineScope.isActive) coroutineScope.cancel()
        super.onDestroy()
    }

    /**
     * Returns this activity as its own AdsView consent callback.
     */
    override fun getConsentCallback(): AdsView? {
        return this
    }

}
