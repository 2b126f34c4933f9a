/*
 * Base activity that decides whether ads may be shown by combining Play Billing purchases with
 * ad-consent state. A connectivity receiver, registered in onStart and unregistered in onStop,
 * connects billing while ads are neither removed nor consented; checkPurchases then marks the
 * "ads_free" purchase or moves on to checkConsentStatus, which routes users either to
 * handleConsentStatus or to applyNonEeaConsent. A purchase runs from startBillingQuery through
 * onSkuDetailsResponse and launchBillingFlow, then onPurchasesUpdated, handlePurchases and
 * acknowledgement. The shared state is a set of AppPref flags (REMOVE_ADS_KEY,
 * ADS_CONSENT_SET_KEY, SHOW_NON_PERSONALIZE_ADS_KEY, EEA_USER, IS_PURCHASE_PENDING), and many
 * paths finish by calling the subclass's AdsView.onComplete. A static list of started activities,
 * checked one second after each start or stop, sets BaseApplication.isAppInBackground.
 */
package com.lorronia.notificationmanager.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import app.consent.AdsView
import app.consent.ConsentDialogListener
import app.consent.RefreshListener
import app.ads.AppOpenManager
import app.dialog.AdsManager
import app.dialog.AppSettings
import app.dialog.deleteJsonFile
import app.dialog.showUserConsentDialog
import app.dialog.writeJsonFile
import app.dialog.clearTokenIfAdsRemoved
import app.dialog.isInternetConnected
import app.utils.logging.AdEventLogger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.common.module.model.AdDataResponse
import com.common.module.model.Consent
import com.common.module.model.ConsentResponse
import com.common.module.storage.AppPref
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.gson.GsonBuilder
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.application.BaseApplication
import com.lorronia.notificationmanager.datalayers.retrofit.ApiInterface
import com.lorronia.notificationmanager.datalayers.retrofit.RetrofitProvider
import com.lorronia.notificationmanager.datalayers.serverad.OnAdLoaded
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.util.ArrayList
import java.util.HashMap

/**
 * Subclasses supply the layout and the AdsView to notify. The class is its own
 * PurchasesUpdatedListener, so every billing client built here reports purchase results to
 * onPurchasesUpdated, and it receives the consent dialog's button events as a
 * ConsentDialogListener.
 */
abstract class BillingAdsActivity : AppCompatActivity(), PurchasesUpdatedListener, ConsentDialogListener {

    private var toast: Toast? = null
    /**
     * Set true when fetchConsent starts. It is cleared when that fetch fails, when the dialog is
     * cancelled, or through setConsentRequested. handleConsentStatus reads it so that an UNKNOWN
     * status does not start a second fetch while one is pending.
     */
    private var consentRequested: Boolean = false
    /**
     * True only from requestPrivacyConsent's enqueue until its response or failure arrives.
     * Callers read it through isConsentInProgress.
     */
    private var consentInProgress: Boolean = false
    /**
     * Built lazily by whichever of the receiver, startBillingQuery or queryExistingPurchases runs
     * first. checkPurchases, launchBillingFlow, handlePurchases and onPurchasesUpdated use it
     * without checking, so one of those three must have run before them.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Posted on the shared handler one second after each start or stop. Each post first removes
     * the pending copy, so a burst of transitions within a second leads to a single check against
     * the final list.
     */
    private val appStateRunnable = Runnable {
        updateAppState()
    }

    // Runtime permissions and request code used by requestPermissions()
    var permissions: Array<String> = arrayOf()
        private set

    /**
     * Android hands this code back in onRequestPermissionsResult, where it lets the result be
     * matched to this request.
     */
    val permissionRequestCode: Int = 1210

    /**
     * Returning null makes onCreate stop before setContentView and setupWindow.
     */
    protected abstract fun getLayoutResId(): Int?
    protected abstract fun getConsentCallback(): AdsView?


    fun getLauncherActivities(): ArrayList<ResolveInfo> {
        val launcherActivities = ArrayList<ResolveInfo>()
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        val activities: List<ResolveInfo> =
            packageManager.queryIntentActivities(mainIntent, 0)

        val seenPackages = HashSet<String>()

        for (resolveInfo in activities) {
            val packageName = resolveInfo.activityInfo.packageName
            // HashSet.add returns false for a package it already holds, so any later activities of
            // that package are skipped.
            if (seenPackages.add(packageName)) {
                launcherActivities.add(resolveInfo)
            }
        }

        return launcherActivities
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getLayoutResId() == null) {
            return
        } else {
            getLayoutResId()?.let { setContentView(it) }
        }
        // Runs only once a layout is set. Subclasses can override it for a different window style.
        setupWindow()

    }

    /**
     * Runs on every connectivity or Wi-Fi state broadcast while the activity is started. Once ads
     * are removed or consent is stored, it returns at once. Otherwise it builds the client if
     * needed and, only when the client is not ready, connects and checks purchases on success. A
     * client that is already ready makes this broadcast do nothing.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val isAdsRemoved = AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)!!
            if (isAdsRemoved) return

            val adsSet = AppPref.getInstance().getValue("ADS_CONSENT_SET_KEY", false)!!
            if (adsSet) return

            // Proceed only if ads have not been set before
            if (!::billingClient.isInitialized) {
                billingClient = BillingClient.newBuilder(this@BillingAdsActivity)
                    .setListener(this@BillingAdsActivity)
                    .enablePendingPurchases()
                    .build()
            }
            // A failed setup or a disconnect is ignored. The next broadcast that finds the client
            // not ready tries again.
            if (!billingClient.isReady) {
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            checkPurchases()
                        }
                    }

                    override fun onBillingServiceDisconnected() {}
                })
            }
        }
    }


    /**
     * Sets a white status bar with the light-status-bar flag, which makes the system draw dark
     * status icons on it.
     */
    open fun setupWindow() {
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /**
     * Exposes consentInProgress to callers; requestPrivacyConsent sets it.
     */
    fun isConsentInProgress(): Boolean {
        return consentInProgress
    }

    fun requestPermissions() {
        ActivityCompat.requestPermissions(
            this,
            permissions,
            permissionRequestCode
        )
    }

    // -------------------- Billing and Consent --------------------

    private fun checkPurchases() {
        // Reads the cached INAPP purchases. An "ads_free" item marks ads as removed, clears the
        // consent-set flag, notifies the callback and returns before any consent check. A null
        // list calls onComplete and then still runs checkConsentStatus. A client that is not ready
        // only calls onComplete.
        if (billingClient.isReady) {
            val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val purchases = result.purchasesList
            if (purchases != null) {
                for (p in purchases) {
                    // For example, with the list [other, ads_free] the second entry matches and
                    // the method returns. With only [other], the loop ends and the consent check
                    // runs.
                    if (p.sku == "ads_free") {
                        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
                        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                        clearTokenIfAdsRemoved()
                        getConsentCallback()?.onComplete()
                        return
                    }
                }
            } else {
                getConsentCallback()?.onComplete()
            }
            checkConsentStatus()
        } else getConsentCallback()?.onComplete()

    }

    private fun checkConsentStatus() {
        // The consent SDK is asked only when IS_FROM_PLAY_STORE is true. Otherwise the user is
        // treated as outside the EEA.
        val isPlay = AppPref.getInstance().getValue("IS_FROM_PLAY_STORE", false)!!
        if (isPlay) {
            ConsentInformation.getInstance(this)
                .requestConsentInfoUpdate(arrayOf("YOUR_PUBLISHER_ID"), object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        // True for both EEA and unknown locations, so an unknown location also
                        // goes through the EEA status handling.
                        val isEea = ConsentInformation.getInstance(this@BillingAdsActivity.baseContext)
                            .isRequestLocationInEeaOrUnknown
                        if (isEea) {
                            handleConsentStatus(consentStatus)
                        } else {
                            applyNonEeaConsent()
                        }
                    }

                    // On failure no flag is written and ADS_CONSENT_SET_KEY keeps its old value.
                    // Only the callback is released.
                    override fun onFailedToUpdateConsentInfo(s: String) {
                        getConsentCallback()?.onComplete()
                    }
                })
        } else {
            applyNonEeaConsent()
        }
    }

    /**
     * Records EEA_USER as true, then acts on the status. A known choice is stored both in the
     * consent SDK and in AppPref, and it completes the callback. UNKNOWN instead fetches the
     * server consent text, and that dialog path is what completes later.
     */
    private fun handleConsentStatus(consentStatus: ConsentStatus) {
        AppPref.getInstance().setValue("EEA_USER", true)
        when (consentStatus) {
            ConsentStatus.PERSONALIZED -> {
                ConsentInformation.getInstance(this@BillingAdsActivity.baseContext)
                    .setConsentStatus(ConsentStatus.PERSONALIZED)
                AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                getConsentCallback()?.onComplete()
            }
            ConsentStatus.NON_PERSONALIZED -> {
                ConsentInformation.getInstance(this@BillingAdsActivity.baseContext)
                    .setConsentStatus(ConsentStatus.NON_PERSONALIZED)
                AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                AppPref.getInstance().setValue("SHOW_NON_PERSONALIZE_ADS_KEY", true)
                getConsentCallback()?.onComplete()
            }
            ConsentStatus.UNKNOWN -> {
                // Stops a second fetch while fetchConsent is still pending or its dialog is still
                // open.
                if (!consentRequested) {
                    fetchConsent(getConsentCallback())
                }
            }
            else -> {}
        }
    }

    /**
     * Treats consent as settled without a dialog, so later connectivity broadcasts return at the
     * consent-set check.
     */
    private fun applyNonEeaConsent() {
        AppPref.getInstance().setValue("EEA_USER", false)
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        getConsentCallback()?.onComplete()
    }

    /**
     * Prepares a purchase of "ads_free". When the client is not ready it connects and then calls
     * itself again, and the second pass, finding the client ready, queries the product details. A
     * failed setup ends the attempt without any callback.
     */
    fun startBillingQuery() {
        if (!::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }
        if (billingClient.isReady) {
            val skuList = arrayListOf("ads_free")
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()
            // Details arrive asynchronously and go to onSkuDetailsResponse, which opens the
            // purchase sheet.
            billingClient.querySkuDetailsAsync(params) { result, list ->
                onSkuDetailsResponse(result, list)
            }
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) startBillingQuery()
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    /**
     * Opens the Play purchase sheet for the given product. The outcome reaches onPurchasesUpdated
     * through the listener set when the client was built.
     */
    private fun launchBillingFlow(skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        billingClient.launchBillingFlow(this, flowParams)
    }

    /**
     * Acts only on "ads_free" entries. A purchased but unacknowledged item is acknowledged first,
     * and its flags are written in onAcknowledged. An acknowledged one writes the ads-removed
     * flags at once. PENDING only records IS_PURCHASE_PENDING. UNSPECIFIED_STATE undoes removal
     * and pending and marks consent as set.
     */
    fun handlePurchases(purchases: List<Purchase>) {
        for (p in purchases) {
            if (p.sku == "ads_free") {
                when (p.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        if (!p.isAcknowledged) {
                            val ack = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(p.purchaseToken)
                                .build()
                            billingClient.acknowledgePurchase(ack, acknowledgeListener)
                        } else {
                            AppPref.getInstance().setValue("EEA_USER", false)
                            // ADS_CONSENT_SET_KEY is cleared, yet the receiver still returns early
                            // because it checks REMOVE_ADS_KEY first.
                            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
                            AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                            clearTokenIfAdsRemoved()
                            getConsentCallback()?.onComplete()
                        }
                    }
                    Purchase.PurchaseState.PENDING -> {
                        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", true)
                    }
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                        AppPref.getInstance().setValue("REMOVE_ADS_KEY", false)
                        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)
                    }
                }
            }
        }
    }

    /**
     * OK with a list goes to handlePurchases. ITEM_ALREADY_OWNED re-reads the cached purchases, so
     * an item bought earlier still sets the flags. Anything else, including user cancel, errors or
     * OK with a null list, only calls onComplete.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            // This local shadows the purchases parameter, which is null or unused on this branch.
            val purchases = result.purchasesList
            if (purchases!=null){
                handlePurchases(purchases)
            }
        } else getConsentCallback()?.onComplete()
    }

    /**
     * Stored as a property so every acknowledgement call shares one listener, which forwards to
     * onAcknowledged.
     */
    private val acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult ->
        onAcknowledged(billingResult)
    }

    /**
     * Only an OK result writes the ads-removed flags, clears IS_PURCHASE_PENDING and calls
     * onComplete. Any other result leaves every flag unchanged and calls no callback.
     */
    private fun onAcknowledged(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            AppPref.getInstance().setValue("EEA_USER", false)
            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
            AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
            clearTokenIfAdsRemoved()
            AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)
            getConsentCallback()?.onComplete()
        }
    }

    /**
     * Starts the purchase flow for each returned detail whose sku is "ads_free". A null list or an
     * error code does nothing.
     */
    private fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?) {
        if (list != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
            for (skuDetails in list) {
                if ("ads_free" == skuDetails.sku) launchBillingFlow(skuDetails)
            }
        }
    }

    /**
     * Starts the next screen. When a view is given on Lollipop or later, it uses a shared-element
     * transition. Otherwise it uses the given enter and exit animations and can show an
     * interstitial. Any exception is printed, not rethrown. Example: view null, showAds true,
     * isFinishing true starts the screen, applies the slide animations, shows the interstitial,
     * then finishes.
     */
    fun navigateToDifferentScreen(
        nextScreenIntent: Intent, view: View? = null, sharedElementName: String = "",
        animationEnabled: Boolean = true, isFinishing: Boolean = false, showAds: Boolean = false,
        enterAnimation: Int = R.anim.enter_from_right, exitAnimation: Int = R.anim.exit_to_left
    ) {
        try {
            // On this branch the transition comes from the shared element, so animationEnabled,
            // the animation ids and showAds are not applied.
            if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val option =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, sharedElementName)
                startActivity(nextScreenIntent, option.toBundle())
                if (isFinishing) finish()
            } else {
                startActivity(nextScreenIntent)
                if (animationEnabled) {
                    overridePendingTransition(enterAnimation, exitAnimation)
                }
                if (showAds) {
                    AdsManager.showInterstitial(this)
                }
                if (isFinishing) {
                    finish()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Fetches server ads only when a connection exists. Offline it returns without calling
     * adLoaded at all.
     */
    fun loadServerAds(adLoaded: OnAdLoaded?) {
        if (isInternetConnected()) {
            val adService = RetrofitProvider.createAdService(ApiInterface::class.java)
            val call: Call<AdDataResponse> = adService.getServerAdsUsingAppKey("YOUR_APP_KEY")
            call.enqueue(object : Callback<AdDataResponse> {
                override fun onResponse(
                    call: Call<AdDataResponse>,
                    response: Response<AdDataResponse>,
                ) {
                    // A null body, null data, an error response, an empty list, or a first entry
                    // with no category ads each report false. Otherwise the whole response is
                    // saved as JSON and true is reported. Example: data of one entry with ads
                    // deletes the old file, writes the new one, and calls adLoad(true).
                    response.body()?.let {
                        try {
                            it.data?.let { adsDataList ->
                                if (!it.isError() && adsDataList.isNotEmpty()) {
                                    val data = adsDataList[0]
                                    val adsListOfThisCategory = data.getAdsOfThisCategory()
                                    // Written for every non-error, non-empty response, even when
                                    // the category list turns out to be null.
                                    AppPref.getInstance().setValue("isStatusChanged", it.changeStatus != null)
                                    adsListOfThisCategory?.let { ads ->
                                        deleteJsonFile(baseContext)
                                        val gson = GsonBuilder().create()
                                        val jsonResponse = gson.toJson(it)
                                        writeJsonFile(baseContext, jsonResponse)
                                        adLoaded?.adLoad(true)
                                    } ?: adLoaded?.adLoad(false)
                                } else {
                                    adLoaded?.adLoad(false)
                                }
                            } ?: adLoaded?.adLoad(false)
                        } catch (e: java.lang.Exception) {
                            // An exception here is printed, and adLoaded receives neither true nor
                            // false.
                            e.printStackTrace()
                        }
                    } ?: adLoaded?.adLoad(false)
                }

                // A transport failure reports false and logs the throwable's message.
                override fun onFailure(call: Call<AdDataResponse>, t: Throwable) {
                    adLoaded?.adLoad(false)
                    AdEventLogger.logEvent("error", t.message.toString())
                }
            })
        }

    }

    /**
     * Opens the consent's privacy policy URL in a viewing app. A missing data, account or URL
     * returns without doing anything.
     */
    override fun onPrivacyPolicy(consent: Consent) {
        val url = consent.data?.account?.urlPp ?: return
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    override fun onCancel() {
        // Clearing the flag lets a later UNKNOWN consent status fetch and show the dialog again.
        consentRequested = false

    }

    /**
     * Reports the chosen button to the consent server together with the package name. Both the
     * response and any failure are ignored. Callers send "button1" for personalized and "button2"
     * for non-personalized.
     */
    private fun postConsentSelection(consentStatus: String) {
        val buttonMap = HashMap<String?, Any?>()
        buttonMap[AppSettings.buttonKey] = consentStatus
        buttonMap[AppSettings.packageNameKey] = packageName
        buttonMap[AppSettings.accountNameKey] = "sampleAccount"
        RetrofitProvider.createConsentService(ApiInterface::class.java).postSelection(buttonMap)
            .enqueue(object : Callback<ConsentResponse?> {
                override fun onResponse(call: Call<ConsentResponse?>, response: Response<ConsentResponse?>) {

                }

                override fun onFailure(call: Call<ConsentResponse?>, t: Throwable) {

                }
            })
    }

    /**
     * Sets consentRequested before enqueueing, so handleConsentStatus will not fetch again
     * meanwhile. A body opens a non-cancelable consent dialog, which completes the callback
     * through its buttons.
     */
    fun fetchConsent(callback: AdsView?) {

        consentRequested = true
        val parameters = HashMap<String?, Any?>()
        parameters["appName"] = getString(R.string.app_name)
        parameters["accountName"] = "sampleAccount"

        // Execute the network call on a background thread
        RetrofitProvider.createConsentService(ApiInterface::class.java).getConsent(parameters)
            .enqueue(object : Callback<Consent?> {
                override fun onResponse(call: Call<Consent?>, response: Response<Consent?>) {

                    // Overwritten even when the body is null, so an error response leaves
                    // AppSettings.consent null.
                    AppSettings.consent = response.body()
                    // An error status has no body, and ends the request as a failure does.
                    response.body()?.let { showConsentDialog(false, callback, it) } ?: onFailure(call, HttpException(response))
                }

                // Clearing the flag lets the next UNKNOWN status retry. Completing the callback
                // keeps the caller from waiting on a dialog that never opens.
                override fun onFailure(call: Call<Consent?>, t: Throwable) {

                    setConsentRequested(false)
                    callback?.onComplete()
                }
            })
    }

    /**
     * Passes this activity, which implements ConsentDialogListener, together with the view and the
     * fetched consent to the shared dialog helper.
     */
    fun showConsentDialog(cancelable: Boolean, consentView: AdsView?, consent: Consent) {
        showUserConsentDialog(
            cancelable,
            consentView,
            consent,
            this
        )

    }

    /**
     * Used by fetchConsent's failure path, and available to callers that need to reset the guard.
     */
    fun setConsentRequested(request: Boolean) {
        consentRequested = request
    }

    /**
     * Refreshes the stored consent text without showing a dialog. onRefresh runs after any
     * response, even one with a null body. A failure only clears the in-progress flag and does not
     * call the listener.
     */
    fun requestPrivacyConsent(listener: RefreshListener) {
        val parameters = HashMap<String?, Any?>()
        parameters["appName"] = getString(R.string.app_name)
        parameters["accountName"] = "sampleAccount"
        val consentCall = RetrofitProvider.createConsentService(ApiInterface::class.java).getConsent(parameters)
        setConsentInProgress(true)
        consentCall.enqueue(object : Callback<Consent?> {
            override fun onResponse(call: Call<Consent?>, response: Response<Consent?>) {

                AppSettings.consent = response.body()
                listener.onRefresh()
                setConsentInProgress(false)
            }

            override fun onFailure(call: Call<Consent?>, t: Throwable) {

                setConsentInProgress(false)
            }
        })
    }

    /**
     * Sets the flag that isConsentInProgress returns.
     */
    fun setConsentInProgress(progress: Boolean) {
        consentInProgress = progress
    }

    /**
     * The dialog's ad-free button starts the purchase flow.
     */
    override fun onBuyAdFree() {
        startBillingQuery()
    }

    /**
     * Marks consent as set and turns the non-personalized flag off. onNonPersonalizedAds differs
     * only in turning it on and in the button it reports.
     */
    override fun onPersonalizedAds(callback: AdsView?) {
        ConsentInformation.getInstance(baseContext).setConsentStatus(ConsentStatus.PERSONALIZED)
        AppPref.getInstance().setValue("SHOW_NON_PERSONALIZE_ADS_KEY", false)
        postConsentSelection("button1")
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        callback?.onComplete()
    }

    override fun onNonPersonalizedAds(callback: AdsView?) {
        postConsentSelection("button2")
        ConsentInformation.getInstance(baseContext).setConsentStatus(ConsentStatus.NON_PERSONALIZED)
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        AppPref.getInstance().setValue("SHOW_NON_PERSONALIZE_ADS_KEY", true)
        callback?.onComplete()
    }


    /**
     * Registering here and unregistering in onStop keeps the receiver active only while the
     * activity is visible.
     */
    override fun onStart() {
        super.onStart()
        registerConnectivityReceiver()
        addActivity()
    }

    private fun registerConnectivityReceiver() {
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        registerReceiver(connectivityReceiver, filter)
    }

    /**
     * Records this class by name. Two started instances of one class add the name twice, and
     * removeActivity drops one copy per stop.
     */
    private fun addActivity() {
        activityNames.add(javaClass.name)
        handler.removeCallbacks(appStateRunnable)
        handler.postDelayed(appStateRunnable, 1000)
    }


    override fun onStop() {
        super.onStop()
        unregisterReceiver(connectivityReceiver)
        removeActivity()
    }

    private fun removeActivity() {
        // ArrayList.remove deletes only the first matching name, so other started instances of the
        // same class stay counted.
        activityNames.remove(javaClass.name)
        handler.removeCallbacks(appStateRunnable)
        handler.postDelayed(appStateRunnable, 1000)
    }

    /**
     * An empty list marks the app as backgrounded and a non-empty one as foreground. For example,
     * if all activities stop and none starts within one second, the flag becomes true.
     */
    private fun updateAppState() {
        if (activityNames.size == 0) {
            BaseApplication.isAppInBackground = true
        } else if (BaseApplication.isAppInBackground) {
            BaseApplication.isAppInBackground = false
        }
    }

    /**
     * Always cancels the previous toast first. With show left false the call only hides the
     * current toast, so showToast("x") shows nothing.
     */
    fun showToast(message: String, show: Boolean = false, duration: Int = Toast.LENGTH_LONG, gravity: Int = Gravity.CENTER) {
        cancelToast()
        if (show) {
            toast = Toast.makeText(this, message, duration)
            toast?.setGravity(gravity, 0, 0)
            toast?.show()
        }
    }

    fun cancelToast() {
        toast?.cancel()
    }



    override fun onResume() {
        super.onResume()
        // A one-shot static flag set through setRefreshFlag. The next subclass activity to resume
        // clears it and asks the app-open manager to show an ad, using the store-origin,
        // consent-set and non-personalized flags.
        if (refreshOnResume) {
            refreshOnResume = false
            val appOpenManager = AppOpenManager.getInstance(BaseApplication.instance)
            appOpenManager?.let {
                val isFromPlay = AppPref.getInstance().getValue("IS_FROM_PLAY_STORE", false)!!
                it.showAdIfAvailable(isFromPlay, true,
                    AppPref.getInstance().getValue("ADS_CONSENT_SET_KEY", false)!!,
                    AppPref.getInstance().getValue("SHOW_NON_PERSONALIZE_ADS_KEY", false)!!
                )
            }
        }
    }



    /**
     * Connects on every call, even when the client is already connected. On OK it handles the
     * cached INAPP purchases. A failed setup and a disconnect are both ignored.
     */
    fun queryExistingPurchases() {
        if (!::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    val res = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    val purchases = res.purchasesList
                    if (purchases != null) handlePurchases(purchases)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    companion object {

        /**
         * Shared by every activity built on this class, so whichever one resumes first after
         * setRefreshFlag(true) consumes it.
         */
        private var refreshOnResume: Boolean = false
        fun setRefreshFlag(value: Boolean) {
            refreshOnResume = value
        }

        /**
         * Class names of started activities, shared across all subclasses.
         */
        private val activityNames = ArrayList<String>()
        /**
         * The no-argument Handler binds to the looper of whichever thread first initializes this
         * companion object.
         */
        private val  handler: Handler = Handler()
    }

}
