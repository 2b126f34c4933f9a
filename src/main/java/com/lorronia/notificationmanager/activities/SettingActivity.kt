/*
 * Builds the settings screen, which shows a toolbar, a banner area and rows for update checks,
 * licenses, privacy, consent, rating, sharing and buying ad-free. Row visibility and ad loading
 * depend on boolean flags in AppPref shared preferences: REMOVE_ADS_KEY, IS_FROM_PLAY_STORE,
 * EEA_USER and IS_PURCHASE_PENDING. onCreate runs init, which shapes the toolbar, hides rows,
 * loads a banner and only then attaches the click listeners. Every row tap goes to onClick, which
 * branches on the view id. The consent callbacks onComplete and onRefresh read the flags again, so
 * changes made after init still hide rows or show the pending-purchase dialog.
 */
package com.lorronia.notificationmanager.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.lorronia.notificationmanager.R.id as ViewIds
import app.consent.AdsView
import app.consent.RefreshListener
import app.dialog.AdsManager
import app.dialog.AppSettings
import app.dialog.showBuyAdFreeDialog
import app.dialog.showDialogForCheckUpdate
import app.dialog.showBuyAdFreePendingDialog
import app.dialog.showInternetConnectionDialog
import app.dialog.showRateAppWithoutExit
import app.dialog.isInternetConnected
import app.dialog.openPlayStore
import app.dialog.shareText
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.lorronia.notificationmanager.R

class SettingActivity : BillingAdsActivity(), AdsView,
    RefreshListener, View.OnClickListener {

    override fun getLayoutResId(): Int =
        R.layout.activity_settings

    override fun getConsentCallback(): AdsView {
        return this@SettingActivity
    }

    /**
     * Every lookup uses a null-safe call, so a row missing from the layout is skipped instead of
     * crashing, and all rows share this activity's onClick.
     */
    private fun setupClickListeners() {

        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llCheckUpdate)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llLicenses)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llPrivacy)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llConsent)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llRateApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llShareApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llInApp)?.setOnClickListener(this)

    }

    private fun openLicenses() {

        navigateToDifferentScreen(Intent(this, LicenseDetailActivity::class.java))

    }

    private fun openPrivacyPolicy() {

        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        // The safe-call chain gives a null extra when consent or any nested part is absent.
        intent.putExtra("url", AppSettings.consent?.data?.account?.urlPp)
        startActivity(intent)

    }

    private fun init() {

        AdsManager.initialize(this)
        findViewById<ImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.settings)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setImageResource(R.drawable.ic_back)
        // Both flags default to false, so with no stored values the condition is true and both
        // rows are hidden.
        if (AppPref.getInstance().sharedPreferences.getBoolean(
                "REMOVE_ADS_KEY",
                false
            ) || !AppPref.getInstance().sharedPreferences.getBoolean(
                "IS_FROM_PLAY_STORE",
                false
            )
        ) {
            findViewById<LinearLayout>(ViewIds.llConsent)?.visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.llInApp)?.visibility = View.GONE
        }
        /**
         * Consent option is shown only to EEA users
         * */if (!AppPref.getInstance().sharedPreferences.getBoolean(
                "EEA_USER",
                false
            )
        ) {
            // Together with the check above, the consent row stays visible only when
            // REMOVE_ADS_KEY is false, IS_FROM_PLAY_STORE is true and EEA_USER is true.
            findViewById<LinearLayout>(ViewIds.llConsent)?.visibility = View.GONE
        }

        AdsManager.loadBanner(this, findViewById(ViewIds.rlAds))
        // Listeners are attached last, after visibility has been set.
        setupClickListeners()

    }

    /**
     * Reads REMOVE_ADS_KEY again here so that a purchase made after init hides the banner, consent
     * and ad-free rows.
     */
    override fun onComplete() {
        /**
         * Load Ads if required
         * */
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
            /**
             * Hide consent button if ad free is purchased
             * */
            findViewById<LinearLayout>(ViewIds.llConsent)?.visibility = View.GONE
        } else {
            /**
             * Load banner if Ads flag is false
             * */
            AdsManager.loadBanner(this, findViewById(ViewIds.rlAds))
        }
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<LinearLayout>(ViewIds.llInApp)?.visibility = View.GONE
        }
        // Shows the pending dialog on every call while the flag stays true.
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
            showBuyAdFreePendingDialog(this)
        }
    }

    /**
     * Opens the policy screen with whatever consent is currently stored in AppSettings.
     */
    override fun onRefresh() {
        /**
         * Open privacy policy
         * */openPrivacyPolicy()
    }

    /**
     * onBackPressed is deprecated in the Android framework, so the warning is suppressed; super
     * runs first, then the interstitial is requested.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
        AdsManager.showInterstitial(this)
    }

    /**
     * A null view gives a null id, which matches no branch, so nothing happens.
     */
    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.llCheckUpdate -> showDialogForCheckUpdate()
            R.id.llLicenses -> openLicenses()
            R.id.llShareApp -> {
                //Share app
                val shareMessage = getString(R.string.share_app_message)
                shareText(shareMessage)
            }

            R.id.llPrivacy -> {
                //Privacy policy
                if (isInternetConnected()) {
                    // While consent is in progress the tap is ignored, with no message.
                    if (!isConsentInProgress()) {
                        // A cached consent opens the policy directly; otherwise a consent request
                        // is made with this activity as the callback.
                        if (AppSettings.consent != null) {
                            openPrivacyPolicy()
                        } else {
                            requestPrivacyConsent(this)
                        }
                    }
                } else {
                    showInternetConnectionDialog()
                }
            }

            R.id.llConsent -> {

                // Offline taps show the connection dialog even when the ad-free flag would block
                // the consent action.
                if (isInternetConnected()) {
                    if (
                        !AppPref.getInstance().sharedPreferences.getBoolean(
                            "REMOVE_ADS_KEY",
                            false
                        )
                    ) {
                        /**
                         * If Ad free is purchased, we won't display privacy option to user
                         * */AppSettings.consent?.let { showConsentDialog(true, this, it) }
                            ?: kotlin.run { fetchConsent(this) }
                    }
                } else {
                    showInternetConnectionDialog()
                }
            }

            R.id.llRateApp -> showRateAppWithoutExit(this) { openPlayStore() }
            R.id.llInApp -> {
                if (isInternetConnected()) {
                    // startBillingQuery runs only through the dialog's callback, not when the row
                    // is tapped.
                    showBuyAdFreeDialog(this) { startBillingQuery() }
                } else {
                    showInternetConnectionDialog()
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init's view lookups are all null-safe, so missing views are skipped rather than failing.
        init()
    }

}
