package app.consent

/**
 * Told by BillingAdsActivity when consent and purchases are settled.
 */
interface AdsView {
    /**
     * The empty default body lets implementers skip overriding it.
     */
    fun onComplete() {}
}
