/*
 * Runs the launch screen. It settles purchase state, starts startup at once or after the consent
 * flow, and seeds the notifications database with defaults on background coroutines. init starts
 * an interstitial load and a CountDownTimer. The ad callbacks or the timer's finish lead to
 * checkPermissionsAndProceed, which either requests missing permissions or calls showAdOrFinish to
 * move to the next screen. The flags permissionRequested and navigationStarted stop these
 * competing paths from asking or navigating twice. splashFinished decides whether leaving this
 * screen ends the process.
 */
package com.lorronia.notificationmanager.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.widget.TextView
import app.consent.AdsView
import app.dialog.AppSettings
import app.dialog.dismissPermissionDialog
import app.dialog.hasAllPermissions
import app.dialog.requestPermissions
import app.dialog.shouldShowPermissionRationale
import app.dialog.showPermissionDialog
import app.dialog.isInstalledFromStore
import app.dialog.isInternetConnected
import app.dialog.openAppSettings
import com.common.module.model.Consent
import com.common.module.storage.AppPref
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.Gson
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel
import java.util.Calendar
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : BillingAdsActivity(), AdsView {

    /**
     * Set only in onAdLoaded and cleared on load failure, so showAdOrFinish shows nothing unless a
     * load succeeded.
     */
    private var interstitialAd: InterstitialAd? = null
    override fun getLayoutResId(): Int = R.layout.activity_splash


    override fun getConsentCallback(): AdsView =
        this

    private var countDownTimer: CountDownTimer? = null
    /**
     * Filled by readAdTimeout just before the CountDownTimer in init is built, so it is either
     * 15000 or 3000 when the timer reads it.
     */
    var timeoutMillis = 0
        private set
    private var splashFinished = false // keeps the process alive once the splash has handed over

    /**
     * Once a runtime request has gone out, later timer or ad callbacks return early, and the
     * outcome arrives through onRequestPermissionsResult instead.
     */
    private var permissionRequested = false

    private var navigationStarted = false // prevents double navigation
    private fun exitApp() {
        moveTaskToBack(true)   // Move app to background
        finish()               // Finish current activity
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)         // Kill entire app process
    }

    /**
     * While the splash is still running, Back ends the whole process instead of returning to any
     * earlier screen.
     */
    override fun onBackPressed() {
        if (!splashFinished) {
            exitApp()
        }
        super.onBackPressed()
    }

    /**
     * Sending the app to the background before the handover ends the process. Paths that leave on
     * purpose, such as the privacy link or the settings screen, set splashFinished first to avoid
     * this.
     */
    override fun onStop() {
        if (!splashFinished) {
            exitApp()
        }
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Existing purchases are queried again when ads are marked removed, or when a purchase was
        // left pending.
        if (!AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)) {
            if (AppPref.getInstance().getValue("IS_PURCHASE_PENDING", false)) {
                queryExistingPurchases()
            }
        } else {
            queryExistingPurchases()
        }
        // Stored here because readAdTimeout and showAdOrFinish later read the flag from
        // preferences rather than asking again.
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", isInstalledFromStore())
        if (!isInternetConnected())
            init()
        else {
            // With a connection, init waits for consent (through onComplete) unless ads are already
            // removed; without a connection it runs at once.
            if (!AppPref.getInstance().getValue("ADS_CONSENT_SET_KEY", false)) {
                if (AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)) {
                    init()
                }
            } else {
                init()
            }
        }

        // Each seeding call launches its own IO coroutine and runs alongside the ad and timer
        // flow, without waiting for it.
        addProfileIfEmpty()
        addBatchesIfEmpty()
        addBlockContentAndWhiteListAppIfEmpty()
    }

    /**
     * Runs on the IO coroutine from addProfileIfEmpty. A launcher app with two launcher activities
     * is listed once, because the second addedPackages.add returns false.
     */
    private fun addDefaultProfiles() {
        val blockApps: MutableList<AppsRestrictionCategory> = ArrayList()
        val apps = getLauncherActivities()
        val addedPackages = mutableSetOf<String>()

        // Blocked apps logic
        for (info in apps) {
            if (info.activityInfo.packageName != packageName &&
                addedPackages.add(info.activityInfo.packageName)
            ) {
                val appsRecord = AppsRestrictionCategory(
                    0, info.activityInfo.packageName
                )
                appsRecord.appName = info.loadLabel(packageManager).toString()
                blockApps.add(appsRecord)
            }
        }

        // The same blocked list is serialized for every focus mode. For example, three modes give
        // three profiles with identical blocked apps.
        for (profileName in AppSettings.focusModes) {
            val blockedPackages =
                Gson().toJson(StringListModel(blockApps))
            val profile = Profiles(
                0, profileName, blockedPackages
            )
            NotificationsDatabase.getDatabase(this).getNotificationsDao().insertProfile(profile)
        }

        // Whitelist Social apps
        val whiteApps: MutableList<AppsRestrictionCategory> = ArrayList()
        addedPackages.clear()

        for (info in apps) {
            if (AppSettings.socialAppPackages.contains(
                    info.activityInfo.packageName
                )
            ) {
                val appsRecord = AppsRestrictionCategory(
                    0, info.activityInfo.packageName
                )
                appsRecord.appName = info.loadLabel(packageManager).toString()
                whiteApps.add(appsRecord)
            }
        }

        // The Social profile is created only when at least one listed social app has a launcher
        // activity on the device.
        if (whiteApps.isNotEmpty()) {
            val profileName = getString(R.string.Social)
            val allowedPackages =
                Gson().toJson(StringListModel(whiteApps))
            val profile = Profiles(
                0, profileName, allowedPackages
            )
            NotificationsDatabase.getDatabase(this).getNotificationsDao().insertProfile(profile)
        }
    }


    /**
     * Nulling the field makes a second cancel from another callback a no-op.
     */
    private fun cancelSplashTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    private fun checkPermissionsAndProceed() {
        // Prevent SplashActivity from re-requesting
        if (permissionRequested) return // permission already requested here

        // An empty permissions array means nothing needs asking, so the flow goes straight on.
        if (permissions.isNotEmpty()) {
            if (hasAllPermissions(this, permissions)) {
                showAdOrFinish()
            } else {
                // Only request once
                permissionRequested = true
                dismissPermissionDialog()
                requestPermissions()
            }
        } else {
            showAdOrFinish()
        }
    }

    /**
     * Nothing loads until consent is stored. With the non-personalized flag set, the request
     * carries the "npa" = "1" extra to the AdMob adapter.
     */
    private fun loadInterstitialAd() {
        if (AppPref.getInstance().getValue("ADS_CONSENT_SET_KEY", false)) {
            val extras = Bundle()
            extras.putString("npa", "1")
            val adRequest = if (AppPref.getInstance().getValue("SHOW_NON_PERSONALIZE_ADS_KEY", false))
                AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            else
                AdRequest.Builder().build()

            InterstitialAd.load(
                this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        // Cancelling the timer keeps its onFinish from calling
                        // checkPermissionsAndProceed a second time.
                        cancelSplashTimer()
                        checkPermissionsAndProceed()
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                        // The timer is stopped and the flow continues 3000 ms later without an ad.
                        cancelSplashTimer()
                        // Continue without an ad after a short delay
                        Handler().postDelayed({
                            cancelSplashTimer()
                            checkPermissionsAndProceed()
                        }, 3000)
                    }
                })
        }
    }

    /**
     * Permission results, the skip button and the timer can all reach here; the flag lets only the
     * first call navigate.
     */
    private fun showAdOrFinish() {
        if (navigationStarted) return
        navigationStarted = true

        val isInternetAvailable = isInternetConnected()
        val isStatusChanged =
            AppPref.getInstance().getValue("isStatusChanged", false)

        // Offline with isStatusChanged set leads to DemoActivity; every other case goes to
        // MainActivity through navigateToDifferentScreen.
        if (!isInternetAvailable && isStatusChanged) {
            startActivity(Intent(this, DemoActivity::class.java))
            finish()
        } else {
            navigateToDifferentScreen(Intent(this, MainActivity::class.java))
        }

        // The ad is shown only for store installs, and only if a load succeeded.
        if(AppPref.getInstance().getValue("IS_FROM_PLAY_STORE", false)) {
            interstitialAd?.show(this)
        }
        // Set before finish so the resulting onStop does not end the process.
        splashFinished = true


        finish()

    }


    /**
     * For example, a store install that is online and has ads still enabled waits 15000 ms.
     * Removed ads, no connection or a non-store install each cut the wait to 3000 ms.
     */
    private fun readAdTimeout() {
        timeoutMillis =
            if (AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)) 3000
            else 15000
        if (!isInternetConnected()) timeoutMillis = 3000
        if (!AppPref.getInstance().getValue("IS_FROM_PLAY_STORE", false))
            timeoutMillis = 3000
    }

    /*
            Notifications Database Initializations
     */
    private fun addBatchesIfEmpty() {
        // When no batch timing exists, it stores one at 8:00:00 AM on the current day, using the
        // 12-hour HOUR field with AM_PM set to AM.
        CoroutineScope(Dispatchers.IO).launch {
            if (NotificationsDatabase.getDatabase(this@SplashActivity).getNotificationsDao().getAllBatchTimings().isEmpty()) {
                // Set the initial time in calendar
                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR] = 8
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.AM_PM] = Calendar.AM

                NotificationsDatabase.getDatabase(this@SplashActivity).getNotificationsDao().insertBatchTiming(BatchTime(time = calendar.timeInMillis))
            }
        }
    }

    private fun addProfileIfEmpty() {
        CoroutineScope(Dispatchers.IO).launch {
            // Default profiles are written only when the profile table is empty, so existing user
            // profiles are never added to.
            if (NotificationsDatabase.getDatabase(this@SplashActivity).getNotificationsDao().getAllProfiles().size == 0) {
                addDefaultProfiles()
            }
        }
    }

    private fun addBlockContentAndWhiteListAppIfEmpty() {
        CoroutineScope(Dispatchers.IO).launch {
            // When the category table is empty, it inserts one row per launcher activity of every
            // other app, with no de-duplication by package.
            if (NotificationsDatabase.getDatabase(this@SplashActivity).getNotificationsDao().getAllCategoryApp().isEmpty()) {
                // empty database, add  category apps
                val apps = getLauncherActivities()
                for (info in apps) {
                    if (info.activityInfo.packageName != packageName) {
                        val appsRecord = AppsRestrictionCategory(
                            0,
                            info.activityInfo.packageName
                        )
                        NotificationsDatabase.getDatabase(this@SplashActivity).getNotificationsDao().insertCategoryApp(
                            appsRecord
                        )
                    }
                }
            }
        }
    }

    /**
     * Consent-flow callback, which starts init in the online case where onCreate held it back.
     */
    override fun onComplete() {
        init()
    }

    override fun onPrivacyPolicy(consent: Consent) {
        // The privacy link leaves for the browser on purpose, so onStop must not end the process.
        splashFinished = true
        super.onPrivacyPolicy(consent)
    }

    /**
     * If the layout lacks tvAppVersion, nothing starts: no ad load and no timer. The ad load only
     * begins here, and its callbacks run later, so the timer always exists before they try to
     * cancel it.
     */
    private fun init() {
        val tvVersion = findViewById<TextView?>(R.id.tvAppVersion)
        if (tvVersion != null) {
            setVersionText()
            loadInterstitialAd()
            setRefreshFlag(false)
            readAdTimeout()
            countDownTimer = object :
                CountDownTimer(timeoutMillis.toLong(), 1000L) {
                // Ticks are ignored; only the timeout matters.
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    checkPermissionsAndProceed()
                }
            }.start()
        }
    }


    private fun proceedToNext() {
        showAdOrFinish()
    }


    private fun setVersionText() {
        val tv = findViewById<TextView?>(R.id.tvAppVersion)
        if (tv != null) {
            tv.text = getString(R.string.version) + "2.0.1"
        }
    }

    /**
     * Allow first checks whether the system will still show its prompt. If not, it opens app
     * settings and marks the splash finished so onStop keeps the process alive; otherwise it
     * requests again. Skip moves on without the permissions.
     */
    private fun showPermissionRationale(requestCode: Int, title: String, message: String) {
        dismissPermissionDialog()
        showPermissionDialog(
            this, title, message,
            allowListener = {
                if (!shouldShowPermissionRationale(
                        this, permissions
                    )
                ) {
                    openAppSettings(
                        requestCode
                    )
                    splashFinished = true
                }
                else requestPermissions(this, permissions, requestCode)
            },
            skipListener = { proceedToNext() })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles the return from the settings screen opened with this request code: it proceeds
        // if everything is now granted, or shows the rationale again.
        if (requestCode == permissionRequestCode) {
            if (hasAllPermissions(this, permissions)) proceedToNext()
            else showPermissionRationale(
                requestCode,
                getString(R.string.contact_permission_msg),
                getString(R.string.allow_read_phone_state_permission_text_2)
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // It proceeds only when every entry was granted. An empty result array does nothing, and
        // any denial brings back the rationale dialog.
        if (requestCode == permissionRequestCode) {
            val permissionsList: MutableList<String> = ArrayList()
            for (i in grantResults.indices) if (grantResults[i] == PackageManager.PERMISSION_GRANTED) permissionsList.add(
                permissions[i]
            )
            if (permissionsList.size == grantResults.size) {
                if (grantResults.isNotEmpty()) proceedToNext()
            } else showPermissionRationale(
                requestCode,
                getString(R.string.contact_permission_msg),
                getString(R.string.allow_read_phone_state_permission_text_2)
            )
        }
    }
}
