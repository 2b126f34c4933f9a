/*
 * The main screen of a notification-filtering app: it sends taps on category cards to screens for
 * whitelisted apps, blocked apps, blocked content, history and batched notifications, and only
 * opens them once notification-listener access is granted. On creation, init wires the listeners,
 * schedules the batch worker, checks the store version, loads the ad config, restores the batch
 * switches and then checks access with the request code -1. Every navigation goes through
 * handleCategoryClick with a request code; without access it shows the permission dialog carrying
 * that code, and onActivityResult sends the same code back to the matching open method, which
 * retries. Flags kept in AppPref decide the ad or ad-free layout, the batch switch state and the
 * one-time batch scheduling.
 */
package com.lorronia.notificationmanager.activities

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.common.module.storage.AppPref
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.serverad.OnAdLoaded
import com.lorronia.notificationmanager.notification.workmanager.NotificationWorkStart
import com.lorronia.notificationmanager.notificationlistenerservice.NotificationService
import com.lorronia.notificationmanager.R.id as ViewIds
import app.version.PlayStoreChecker
import app.version.PlayStoreVersionListener
import app.utils.logging.AdEventLogger
import app.consent.AdsView
import app.dialog.AdsManager
import app.dialog.AppSettings
import app.dialog.openNotificationAccessSettings
import app.dialog.showAppUpdateAvailableDialog
import app.dialog.showBuyAdFreeDialog
import app.dialog.showBuyAdFreePendingDialog
import app.dialog.showInternetConnectionDialog
import app.dialog.showPermissionDialog
import app.dialog.showRateAppDialog
import app.dialog.showRateAppWithoutExit
import app.dialog.getNavigationBarHeight
import app.dialog.getStatusBarHeight
import app.dialog.isInternetConnected
import app.dialog.isServiceRunning
import app.dialog.minutesUntilNextBatch
import app.dialog.openPlayStore
import app.dialog.scheduleBatchNotifications
import java.util.concurrent.TimeUnit

class MainActivity : BillingAdsActivity(), AdsView, OnAdLoaded, View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    /**
     * Set in init from the "comeFromDemo" extra; adLoad reads it so that a screen opened from the
     * demo never opens the demo again.
     */
    private var fromDemo = false

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    private fun openRateDialog() {
        showRateAppWithoutExit(this) { openPlayStore() }
    }

    private fun loadAdConfig() {
        loadServerAds(this)
    }

    /**
     * Both switches mirror the single "is_batch_enabled" preference, which defaults to false. The
     * ad-free switch is looked up as non-null, while the other is looked up nullable and skipped
     * when the layout lacks it.
     */
    private fun restoreBatchSwitchStates() {
        findViewById<SwitchCompat>(ViewIds.swEnableBatchAdsFree).setChecked(
            AppPref.getInstance().sharedPreferences.getBoolean(
                "is_batch_enabled", false
            )
        )
        findViewById<SwitchCompat?>(ViewIds.swEnableBatch)?.setChecked(
            AppPref.getInstance().sharedPreferences.getBoolean(
                "is_batch_enabled", false
            )
        )
    }

    /**
     * reqCode is handed to openNotificationAccessSettings, and onActivityResult matches these same
     * codes to resume the action that asked for access; the second lambda does nothing, so
     * declining just closes the dialog.
     */
    private fun showNotificationAccessDialog(reqCode: Int) {
        val permissionTitle = getString(R.string.notification_service_head)
        val permissionMsg = getString(R.string.notification_service_body)
        showPermissionDialog(this, permissionTitle, permissionMsg, {
            openNotificationAccessSettings(
                reqCode
            )
        }, { })
    }

    /**
     * Called from init and again from onComplete, so a pending purchase can show this dialog more
     * than once per launch.
     */
    private fun showPurchasePendingIfNeeded() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
            showBuyAdFreePendingDialog(this)
        }
    }

    /**
     * The "is_first_install" flag makes scheduleBatchNotifications run once per set of stored
     * preferences. It is reached only from handleCategoryClick after access is confirmed, so
     * scheduling waits until the listener is enabled.
     */
    private fun markFirstInstall() {
        if (!AppPref.getInstance().sharedPreferences.getBoolean("is_first_install", false)) {
            scheduleBatchNotifications(this)
            AppPref.getInstance().setValue("is_first_install", true)
        }
    }

    /**
     * The one-time work is delayed until the next batch time; this runs on every creation of the
     * activity, and each launch replaces the request still pending under the same unique name.
     */
    private fun scheduleNotificationWork() {
        val delayInMinutes = minutesUntilNextBatch()
        val workRequest = OneTimeWorkRequest.Builder(
            NotificationWorkStart::class.java
        )
            .setInitialDelay(delayInMinutes, TimeUnit.MINUTES).build()
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(NotificationWorkStart::class.java.name, ExistingWorkPolicy.REPLACE, workRequest)
    }

    /**
     * Reads this app's PackageInfo and passes it to PlayStoreChecker. The listener logs the store
     * version, the store date and the mayUpdate flag through AdEventLogger, and only then decides
     * whether to show the update dialog.
     */
    private fun checkPlayStoreVersion() {
        val checker = PlayStoreChecker(this)
        // A NameNotFoundException is printed and turns the result into null.
        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        checker.startCheck(packageInfo!!, object : PlayStoreVersionListener {
            override fun onVersionResult(
                packageInfo: PackageInfo,
                playStoreVersion: String?,
                playStoreDate: String?,
                mayUpdate: Boolean
            ) {
                AdEventLogger.log("playStoreVersion", playStoreVersion!!)
                AdEventLogger.log("playStoreDate", playStoreDate!!)
                AdEventLogger.log("isPublish", "" + mayUpdate)
                // The update dialog is only shown when the store version is newer; accepting opens
                // the store and closes this screen.
                if (mayUpdate) this@MainActivity.showAppUpdateAvailableDialog(
                    playStoreVersion
                ) {
                    openPlayStore()
                    finish()
                }
            }
        })
    }

    /**
     * init calls this, and it only forwards to loadAdConfig, which passes this activity to
     * loadServerAds.
     */
    private fun initAdConfig() {
        loadAdConfig()
    }


    /**
     * The layout listener waits for the first layout pass so the toolbar and llMain report real
     * heights, then removes itself so it fires once per call. Example: screen 2000, toolbar 150,
     * llMain 1200, status bar 80, navigation bar 120, padding 50 leaves 400; with a 250 rectangle
     * banner height the first branch runs. Only that branch passes this activity as the third
     * argument. onResume calls this on every resume, adding a new one-shot listener each time.
     */
    private fun loadBannerAds() {
        findViewById<LinearLayout>(ViewIds.llMain).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    findViewById<LinearLayout>(ViewIds.llMain)
                        .viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Height left on screen once toolbar, content, system bars and padding are taken
                    val freeScreenHeight = AppSettings.screenHeight -
                            (findViewById<Toolbar>(ViewIds.tbMain).height + findViewById<LinearLayout>(ViewIds.llMain).height + getStatusBarHeight(
                            ) + getNavigationBarHeight(this@MainActivity) + resources.getDimensionPixelSize(
                                R.dimen.largestPadding
                            ))
                    val bannerAdHeight =
                        resources.getDimensionPixelSize(R.dimen.rectangleBannerHeight)
                    if (freeScreenHeight > bannerAdHeight) {
                        AdsManager.loadBanner(
                            this@MainActivity,
                            findViewById<RelativeLayout>(ViewIds.rlAds),
                            this@MainActivity
                        )
                    } else {
                        AdsManager.loadBanner(
                            this@MainActivity,
                            findViewById<RelativeLayout>(ViewIds.rlAds), inline = true
                        )
                    }
                }
            })
    }

    /**
     * The secure setting holds a colon-separated list of flattened component names. This returns
     * true when any entry parses to a component of this package. A null or empty setting gives
     * false, and entries that fail to parse are skipped.
     */
    private fun isNotificationListenerEnabled(): Boolean {
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        if (!TextUtils.isEmpty(flat)) {
            for (n in flat.split(":")) {
                val cn = ComponentName.unflattenFromString(n)
                if (cn != null && TextUtils.equals(packageName, cn.packageName)) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * fromDemo is set before initAdConfig starts ad loading, so adLoad already sees it. The final
     * call with -1 only checks access and the listener service and opens no screen.
     */
    private fun init() {
        fromDemo = intent.hasExtra("comeFromDemo")
        bindClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        checkPlayStoreVersion()
        initAdConfig()
        showPurchasePendingIfNeeded()
        restoreBatchSwitchStates()
        handleCategoryClick(-1, "")
    }

    /**
     * Batch and history have their own activities. Every other code opens
     * CommonAppCategorySelectionActivity with the display name and the code as extras, so that one
     * screen serves codes 1, 2 and 3.
     */
    private fun openCategoryScreen(requestCode: Int, name: String) {
        if (requestCode == AppSettings.batchRequestCode)
            navigateToDifferentScreen(Intent(this, NotificationBatchActivity::class.java))
        else if (requestCode == AppSettings.historyRequestCode) navigateToDifferentScreen(
            Intent(
                this,
                NotificationHistoryActivity::class.java
            )
        )
        else {
            val intent = Intent(this, CommonAppCategorySelectionActivity::class.java)
            intent.putExtra(AppSettings.activityNameKey, name)
            intent.putExtra(AppSettings.senderKey, requestCode)
            navigateToDifferentScreen(intent)
        }
    }

    /**
     * The codes 3, 2 and 1 used by these openers are also the request codes that onActivityResult
     * matches.
     */
    private fun openBlockedApps() {
        handleCategoryClick(3, getString(R.string.blocked_apps))
    }

    private fun openBlockedContent() {
        handleCategoryClick(
            2,
            getString(R.string.blocked_content)
        )
    }

    private fun openBatchNotifications() {
        handleCategoryClick(AppSettings.batchRequestCode, "")
    }

    private fun openHistory() {
        handleCategoryClick(AppSettings.historyRequestCode, "")
    }

    private fun openWhitelist() {
        handleCategoryClick(1, getString(R.string.whitelist_apps))
    }

    /**
     * Makes the in-app, settings and rate icons visible; onResume and onComplete may hide ivInApp
     * again depending on stored flags.
     */
    private fun setUpToolbar() {
        findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setImageResource(R.drawable.ic_settings)
        findViewById<AppCompatImageView?>(ViewIds.ivRateHome)?.visibility = View.VISIBLE
    }

    private fun openSettings() {
        navigateToDifferentScreen(Intent(this, SettingActivity::class.java))
    }

    /**
     * -1 means check only. Without access it is mapped to 1001, which onActivityResult turns back
     * into a call with -1. Any other code is passed on unchanged, so the return reopens the same
     * target.
     */
    private fun handleCategoryClick(requestCode: Int, name: String) {
        if (!isNotificationListenerEnabled()) {
            if (requestCode == -1) showNotificationAccessDialog(1001)
            else showNotificationAccessDialog(requestCode)
        } else {
            // The disable call must come before the enable call so the component ends enabled;
            // DONT_KILL_APP keeps this process alive while its state changes.
            if (!isServiceRunning(NotificationService::class.java)) {
                // Disable and re-enable the listener service component
                packageManager?.setComponentEnabledSetting(
                    ComponentName(this, NotificationService::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
                )
                packageManager?.setComponentEnabledSetting(
                    ComponentName(this, NotificationService::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
                )
            }
            markFirstInstall()
            // With -1 the checks and the first-install scheduling still run, but no screen opens.
            if (requestCode != -1) {
                openCategoryScreen(requestCode, name)
            }
        }
    }

    /**
     * Every card has an ad layout twin and an ad-free twin. Both are registered here, and onClick
     * maps each pair to one action, so only the visible layout matters.
     */
    private fun bindClickListeners() {
        findViewById<AppCompatImageView?>(ViewIds.ivRateHome)?.setOnClickListener(this)
        findViewById<SwitchCompat?>(ViewIds.swEnableBatch)
            ?.setOnCheckedChangeListener(this)
        findViewById<SwitchCompat?>(ViewIds.swEnableBatchAdsFree)
            ?.setOnCheckedChangeListener(this)
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvWhiteList)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvWhiteListAdsFree)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvHistory)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvHistoryAdsFree)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvHide)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvHideAdsFree)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvBlock)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvBlockAdsFree)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvBatchNotification)?.setOnClickListener(this)
        findViewById<CardView?>(ViewIds.cvBatchNotificationAdsFree)
            ?.setOnClickListener(this)
    }

    /**
     * With no connection, only the connection dialog appears. Otherwise the buy dialog's confirm
     * action starts startBillingQuery.
     */
    private fun onInAppClick() {
        if (isInternetConnected()) showBuyAdFreeDialog(this) {
            startBillingQuery()
        }
        else showInternetConnectionDialog()
    }

    /**
     * Applies the same ad and ad-free view rules as onResume, then checks for a pending purchase
     * again. It receives calls because getConsentCallback returns this activity.
     */
    override fun onComplete() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            loadBannerAds()
        } else {
            findViewById<RelativeLayout?>(ViewIds.rlAds)?.visibility = View.GONE
        }
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.visibility = View.GONE
            findViewById<View>(ViewIds.mainAds).visibility = View.GONE
            findViewById<View>(ViewIds.mainAdsFree).visibility = View.VISIBLE
        }
        showPurchasePendingIfNeeded()
    }

    /**
     * A status change sends the user to the demo screen, except when this screen was itself opened
     * from the demo, which would loop, and once this screen is finishing: the ad server's answer
     * and the banner's load both call here, and only the first may open the demo.
     */
    override fun adLoad(load: Boolean) {
        if (!fromDemo && !isFinishing) {
            if (AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
                if (AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)
                ) {
                    startActivity(Intent(this, DemoActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * Each code reruns the action that asked for access, and that action checks access again; a
     * user who returns without granting it gets the dialog again. For batchSwitchRequestCode,
     * setChecked(true) fires onCheckedChanged, which now finds access and saves "is_batch_enabled"
     * as true.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        setRefreshFlag(false)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            handleCategoryClick(-1, "")
        } else if (requestCode == 3) {
            openBlockedApps()
        } else if (requestCode == 2) {
            openBlockedContent()
        } else if (requestCode == AppSettings.batchRequestCode) {
            openBatchNotifications()
        } else if (requestCode == 1) {
            openWhitelist()
        } else if (requestCode == AppSettings.batchSwitchRequestCode) {
            if (isNotificationListenerEnabled()) {
                findViewById<SwitchCompat>(ViewIds.swEnableBatchAdsFree)
                    .setChecked(true)
                findViewById<SwitchCompat?>(ViewIds.swEnableBatch)?.setChecked(true)
            }
        } else if (requestCode == AppSettings.historyRequestCode) {
            openHistory()
        }
    }

    /**
     * Back never closes the screen directly; it only closes through the finish lambda given to the
     * rate dialog, while the other lambda opens the store.
     */
    override fun onBackPressed() {
        showRateAppDialog(this, { openPlayStore() }, { finish() })
    }

    /**
     * Without access, each switch's listener is detached before setChecked(false) so the reset
     * does not call this method again, then reattached, and access is requested. With access, only
     * the preference is written, and the other switch is not changed here.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (!isNotificationListenerEnabled()) {
            findViewById<SwitchCompat?>(ViewIds.swEnableBatchAdsFree)
                ?.setOnCheckedChangeListener(null)
            findViewById<SwitchCompat?>(ViewIds.swEnableBatchAdsFree)
                ?.setChecked(false)
            findViewById<SwitchCompat?>(ViewIds.swEnableBatchAdsFree)
                ?.setOnCheckedChangeListener(this)
            findViewById<SwitchCompat?>(ViewIds.swEnableBatch)
                ?.setOnCheckedChangeListener(null)
            findViewById<SwitchCompat?>(ViewIds.swEnableBatch)
                ?.setChecked(false)
            findViewById<SwitchCompat?>(ViewIds.swEnableBatch)
                ?.setOnCheckedChangeListener(this)
            // batchSwitchRequestCode brings the result back to onActivityResult, which turns both
            // switches on only if access was actually granted.
            handleCategoryClick(AppSettings.batchSwitchRequestCode, "")
        } else {
            AppPref.getInstance().setValue("is_batch_enabled", isChecked)
        }
    }

    /**
     * Each ad and ad-free pair of cards runs the same opener, and every opener goes through
     * handleCategoryClick, so every card checks access first.
     */
    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.ivInApp -> onInAppClick()

                R.id.ivRateHome -> openRateDialog()
                R.id.ivEnd -> openSettings()
                R.id.cvBlockAdsFree,
                R.id.cvBlock -> openBlockedApps()

                R.id.cvHideAdsFree,
                R.id.cvHide -> openBlockedContent()

                R.id.cvHistoryAdsFree,
                R.id.cvHistory -> openHistory()

                R.id.cvWhiteListAdsFree,
                R.id.cvWhiteList -> openWhitelist()

                R.id.cvBatchNotificationAdsFree,
                R.id.cvBatchNotification -> openBatchNotifications()
            }
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Runs on every resume before super.onResume. REMOVE_ADS_KEY swaps mainAds for mainAdsFree and
     * hides ivInApp. ivInApp is also hidden when IS_FROM_PLAY_STORE is false. These branches only
     * hide views; none of them makes a view visible again.
     */
    override fun onResume() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            loadBannerAds()
        } else {
            findViewById<RelativeLayout?>(ViewIds.rlAds)?.visibility = View.GONE
        }
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.visibility = View.GONE
            findViewById<View>(ViewIds.mainAds).visibility = View.GONE
            findViewById<View>(ViewIds.mainAdsFree).visibility = View.VISIBLE
        }
        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.visibility = View.GONE
        }

        super.onResume()
    }

    /**
     * Returns this activity as the AdsView, which is the route by which onComplete gets called.
     */
    override fun getConsentCallback(): AdsView? {
        return this
    }
}
