package app.consent

import com.common.module.model.Consent

/**
 * The consent dialog's choices: personalised or non-personalised ads, the ad-free purchase, the
 * privacy link, and the dialog's close.
 */
interface ConsentDialogListener {
    /**
     * A null callback is allowed for both ad choices, so implementers must handle it.
     */
    fun onPersonalizedAds(callback: AdsView?)
    fun onNonPersonalizedAds(callback: AdsView?)
    fun onCancel()
    fun onBuyAdFree()
    fun onPrivacyPolicy(consent: Consent)
}
