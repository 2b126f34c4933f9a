/*
 * Lists one app's notifications from the shared AppSettings.notifications list, newest first, and
 * lets the user narrow them to the last 7 or 30 days, share a text summary, and select and delete
 * entries. init wires the toolbar, filter popup, click handlers and adapter before any click can
 * reach the filter or toggle code. The adapter shows either the shared list itself or the
 * filteredNotifications copy, and showAll records which, so positions from onToggled are read
 * against the right list. Selection lives on each AppNotification and in
 * AppSettings.isSelectionMode, and hasChanges makes the final back press return RESULT_OK after a
 * deletion.
 */
package com.lorronia.notificationmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.view.CustomRecyclerView
import com.lorronia.notificationmanager.R.id as AppViewIds
import com.lorronia.notificationmanager.R
import adapters.NotificationAdapter
import app.consent.AdsView
import app.consent.ToggleListener
import app.dialog.AdsManager
import app.dialog.AppSettings
import app.dialog.getCurrentDialog
import app.dialog.showDeleteDialog
import app.dialog.buildNotificationSummary
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification
import java.util.Calendar

class NotificationDetailActivity : BillingAdsActivity(), AdsView, ToggleListener,
    View.OnClickListener {
    override fun getLayoutResId() = R.layout.activity_notification_detail_activity
    /**
     * Read once from the "app_name" intent extra and used only as the toolbar title.
     */
    private var appName: String = ""
    /**
     * Set only by deleteSelected; makes the final back press report RESULT_OK to the caller.
     */
    private var hasChanges = false
    /**
     * Number of items currently marked selected. onToggled leaves selection mode when it drops to
     * 0, and both deleting and backing out of selection reset it.
     */
    private var selectedCount = 0
    /**
     * True while the adapter shows the shared list, false while it shows filteredNotifications;
     * onToggled and deleteSelected branch on it.
     */
    var showAll: Boolean = true
        private set
    /**
     * Reused buffer for the week and month filters. It is cleared and refilled on each filter and
     * keeps the newest-first order of the source list.
     */
    private val filteredNotifications = mutableListOf<AppNotification>()
    private var filterPopup: PopupWindow? = null
    var popupView: View? = null
    private var dateCheckBox: AppCompatCheckBox? = null
    private var lastWeekCheckBox: AppCompatCheckBox? = null
    private var lastMonthCheckBox: AppCompatCheckBox? = null

    private var lastMonthLayout: RelativeLayout? = null
    private var lastWeekLayout: RelativeLayout? = null
    private var dateLayout: RelativeLayout? = null

    lateinit var notificationDetailAdapter: NotificationAdapter

    override fun onComplete() {

    }

    fun init() {
        AdsManager.loadBanner(
            activity = this, adContainer = findViewById(AppViewIds.rlAds)
        )
        loadAppName()
        setupToolbar()
        setupEmptyView()
        initFilterPopup()
        bindClickListeners()
        setupRecyclerView()

    }

    private fun setupRecyclerView() {
        // Sorts the shared list in place, so every other reader of AppSettings.notifications also
        // sees the newest-first order. The adapter is handed that same list object.
        if (AppSettings.notifications.size > 1)
            AppSettings.notifications.sortWith(NotificationTimeComparator())
        notificationDetailAdapter = NotificationAdapter(this, AppSettings.notifications, this)
        findViewById<CustomRecyclerView>(AppViewIds.rvNotificationDetail).adapter = notificationDetailAdapter
    }

    private fun setupToolbar() {
        findViewById<AppCompatImageView>(AppViewIds.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(AppViewIds.ivEnd).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatTextView>(AppViewIds.tvToolbarTitle).text = appName
        findViewById<AppCompatImageView>(AppViewIds.ivShare).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(AppViewIds.ivSort).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(AppViewIds.ivDelete).visibility = View.GONE
    }

    private fun loadAppName() {
        appName = intent.getStringExtra("app_name").toString()
    }

    private fun setupEmptyView() {
        findViewById<CustomRecyclerView>(AppViewIds.rvNotificationDetail).setEmptyView(
            findViewById(R.id.llEmptyViewMain)
        )
        findViewById<CustomRecyclerView>(AppViewIds.rvNotificationDetail).setEmptyData(
            getString(R.string.no_notif), false
        )
    }


    private fun initFilterPopup() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        popupView = inflater.inflate(R.layout.layout_filter_popup, null)

        // The popup holds the three filter rows; the Date row starts checked to match showAll
        // starting as true.
        filterPopup = PopupWindow(
            popupView,
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )

        dateCheckBox = popupView?.findViewById(R.id.cbDate)
        lastWeekCheckBox = popupView?.findViewById(R.id.cbLastWeek)
        lastMonthCheckBox = popupView?.findViewById(R.id.cbLastMonth)
        dateLayout = popupView?.findViewById(R.id.rlDate)
        lastWeekLayout = popupView?.findViewById(R.id.rlLastWeek)
        lastMonthLayout = popupView?.findViewById(R.id.rlLastMonth)
        dateCheckBox?.isChecked = true
        lastWeekCheckBox?.isChecked = false
        lastMonthCheckBox?.isChecked = false

    }

    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(AppViewIds.ivDelete).setOnClickListener(this)
        findViewById<AppCompatImageView>(AppViewIds.ivSort).setOnClickListener(this)
        findViewById<AppCompatImageView>(AppViewIds.ivShare).setOnClickListener(this)
        findViewById<AppCompatImageView>(AppViewIds.ivEnd).setOnClickListener(this)
        dateLayout?.setOnClickListener(this)
        lastWeekLayout?.setOnClickListener(this)
        lastMonthLayout?.setOnClickListener(this)


    }

    /**
     * v is non-null in every matched branch, because a null v gives a null id that matches none of
     * them, which is why the !! calls never see null.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivDelete -> {
                // Delete acts only in selection mode, which is also the only time onToggled makes
                // the delete icon visible.
                if (AppSettings.isSelectionMode) {
                    showDeleteDialog(yesListener = { deleteSelected() })
                }
            }

            R.id.ivEnd -> {
                onBackPressed()
            }

            R.id.ivSort -> {
                showFilterPopup(v!!)

            }

            R.id.ivShare -> {
                // The summary is built from the whole shared list, even while a week or month
                // filter is showing.
                val summary = buildNotificationSummary(AppSettings.notifications)

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, summary)
                }

                startActivity(shareIntent)

            }


            R.id.rlDate, R.id.rlLastMonth, R.id.rlLastWeek -> {
                onFilterOptionClicked(v!!)
            }


        }
    }

    private fun showFilterPopup(anchor: View) {
        // Focusability is set before showAsDropDown because PopupWindow applies it only on the
        // next show.
        filterPopup?.isFocusable = true
        filterPopup?.showAsDropDown(anchor)
    }

    private fun onFilterOptionClicked(v: View) {
        selectFilter(v.id)
        filterPopup?.dismiss()
    }

    /**
     * Keeps exactly one checkbox ticked to mirror the chosen row, then rebuilds the adapter's
     * list; an unknown id changes nothing.
     */
    private fun selectFilter(viewId: Int) {
        when (viewId) {
            R.id.rlDate -> {
                dateCheckBox?.isChecked = true
                lastWeekCheckBox?.isChecked = false
                lastMonthCheckBox?.isChecked = false
                filterAll()
            }

            R.id.rlLastWeek -> {
                lastWeekCheckBox?.isChecked = true
                dateCheckBox?.isChecked = false
                lastMonthCheckBox?.isChecked = false
                filterLastWeek()
            }

            R.id.rlLastMonth -> {
                lastMonthCheckBox?.isChecked = true
                dateCheckBox?.isChecked = false
                lastWeekCheckBox?.isChecked = false
                filterLastMonth()
            }
        }
    }

    private fun filterAll() {
        showAll = true
        // Points the adapter back at the shared list itself, so filteredNotifications is no longer
        // what it displays.
        notificationDetailAdapter.lstModel = AppSettings.notifications
        notificationDetailAdapter.notifyDataSetChanged()
    }

    private fun filterLastWeek() {
        showAll = false
        // The cutoff is now minus seven calendar days, and only items strictly newer pass.
        // Example, ignoring daylight-saving shifts: with now at 1,000,000,000 ms the cutoff is
        // 395,200,000 ms, so an item at 395,200,001 is kept and one at exactly 395,200,000 is
        // dropped.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_MONTH, -7)
        filteredNotifications.clear()
        AppSettings.notifications.forEach {
            if (it.notifTime > cal.timeInMillis) filteredNotifications.add(
                it
            )
        }
        notificationDetailAdapter.lstModel = filteredNotifications
        notificationDetailAdapter.notifyDataSetChanged()
    }

    private fun filterLastMonth() {
        showAll = false
        // Works like the week filter but with a fixed 30-day span rather than a calendar month, so
        // a notification from 31 days ago is excluded.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_MONTH, -30)
        filteredNotifications.clear()
        AppSettings.notifications.forEach {
            if (it.notifTime > cal.timeInMillis) filteredNotifications.add(
                it
            )
        }
        notificationDetailAdapter.lstModel = filteredNotifications
        notificationDetailAdapter.notifyDataSetChanged()
    }

    private fun deleteSelected() {
        // An explicit iterator lets items be removed from the shared list while walking it;
        // removing inside a for-each would throw ConcurrentModificationException.
        val iterator = AppSettings.notifications.iterator()

        while (iterator.hasNext()) {
            val item = iterator.next()

            if (item.isSelected) {
                // Each selected item is deleted from the database one at a time before it leaves
                // the in-memory lists.
                NotificationsDatabase.getDatabase(this)
                    .getNotificationsDao().deleteNotification(item)

                if (showAll) {
                    iterator.remove()
                } else {
                    filteredNotifications.remove(item)
                    iterator.remove()
                }
            }
        }

        // Afterwards selection is fully reset and the toolbar swaps the delete icon back for sort.
        // Then the adapter redraws and any open dialog from getCurrentDialog is closed.
        hasChanges = true
        selectedCount = 0
        AppSettings.isSelectionMode = false
        findViewById<AppCompatImageView>(AppViewIds.ivSort).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(AppViewIds.ivDelete).visibility = View.GONE

        notificationDetailAdapter.notifyDataSetChanged()

        getCurrentDialog()?.dismiss()
    }


    override fun onToggled(position: Int, isChecked: Boolean) {
        // An unchecked toggle starts selection mode and swaps sort for delete in the toolbar. A
        // checked toggle outside selection mode falls through and does nothing.
        if (!isChecked) {
            AppSettings.isSelectionMode = true
            findViewById<AppCompatImageView>(AppViewIds.ivSort).visibility = View.GONE
            findViewById<AppCompatImageView>(AppViewIds.ivDelete).visibility = View.VISIBLE
        }
        if (AppSettings.isSelectionMode) {
            // position indexes whichever list the adapter currently shows. Example: with two items
            // selected, toggling one off brings selectedCount to 1 and selection stays on;
            // toggling the other off brings it to 0, which leaves selection mode.
            if (showAll) {
                val notification = AppSettings.notifications[position]
                notification.isSelected = !notification.isSelected
                if (notification.isSelected) selectedCount++ else selectedCount--
                if (selectedCount == 0) {
                    AppSettings.isSelectionMode = false
                    findViewById<AppCompatImageView>(AppViewIds.ivSort).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(AppViewIds.ivDelete).visibility = View.GONE
                }
            } else {
                val notification = filteredNotifications[position]
                notification.isSelected = !notification.isSelected
                if (notification.isSelected) selectedCount++ else selectedCount--
                if (selectedCount == 0) {
                    AppSettings.isSelectionMode = false
                    findViewById<AppCompatImageView>(AppViewIds.ivSort).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(AppViewIds.ivDelete).visibility = View.GONE
                }
            }
            notificationDetailAdapter.notifyDataSetChanged()
        }
    }


    override fun getConsentCallback(): AdsView = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onBackPressed() {
        // A back press in selection mode only clears every item's selection in the shared list and
        // restores the toolbar; the activity stays open.
        if (AppSettings.isSelectionMode) {
            AppSettings.notifications.forEach { it.isSelected = false }
            selectedCount = 0
            notificationDetailAdapter.notifyDataSetChanged()
            AppSettings.isSelectionMode = false
            findViewById<AppCompatImageView>(AppViewIds.ivSort).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(AppViewIds.ivDelete).visibility = View.GONE
        } else {
            // RESULT_OK is set only if something was deleted; otherwise no result is set before
            // finishing.
            if (hasChanges) setResult(RESULT_OK)
            finish()
        }
    }

    // Orders notifications newest first
    class NotificationTimeComparator : Comparator<AppNotification> {
        /**
         * Example: for items at 100 ms and 200 ms, compare(item100, item200) is compareValues(200,
         * 100), which is positive, so the 200 ms item sorts first.
         */
        override fun compare(
            o1: AppNotification,
            o2: AppNotification
        ): Int = compareValues(o2.notifTime, o1.notifTime)
    }
}
