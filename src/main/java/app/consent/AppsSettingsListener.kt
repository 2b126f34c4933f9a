package app.consent

import com.common.module.model.Consent

/**
 * Callbacks for adding, removing, cancelling, changing data and consent updates.
 */
interface AppsSettingsListener {
    fun onItemAdded(item: AdsView?)
    fun onItemRemoved(item: AdsView?)
    fun onCancel()
    fun onDataChanged()
    fun onConsentUpdated(consent: Consent)
}
