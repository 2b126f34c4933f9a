/*
 * Opens SettingActivity as a Play Store install with ad consent already set. Purchase outcomes are
 * driven by calling onPurchasesUpdated, onComplete and handlePurchases directly with Purchase
 * objects the test builds. Results are read from the REMOVE_ADS_KEY and IS_PURCHASE_PENDING flags
 * in AppPref and from the ad views. buy opens the purchase dialog and taps Buy; here that flow
 * ends without payment.
 */
package com.lorronia.notificationmanager

import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdView
import com.lorronia.notificationmanager.activities.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The buy dialog's billing flow ends unpaid; purchase states from the test's own purchases. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private lateinit var s: SettingActivity

    @Before
    fun setUp() {
        AppHost.boot()
        // Both flags are set before the activity is built, so its start-up already sees them.
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        s = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        AppHost.idle(300)
    }

    /**
     * A missing key reads as false.
     */
    private fun flag(key: String) = AppPref.getInstance().getValue(key, false)!!

    private fun buy() {
        s.findViewById<View>(R.id.llInApp).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvBuy).performClick()
        AppHost.idle(300)
    }

    @Test
    fun buyDialogRunsTheBillingFlowWhichEndsUnpaid() {
        // The ad container is emptied first, so an AdView found after the flow was added again,
        // meaning ads stay on when nothing is paid.
        val ads = s.findViewById<ViewGroup>(R.id.rlAds).apply { removeAllViews() }
        buy()
        assertFalse(flag("REMOVE_ADS_KEY"))
        assertTrue(ads.getChildAt(0) is AdView)
    }

    @Test
    fun pendingThenUnacknowledgedPurchaseRemovesAds() {
        buy()
        // A pending purchase sets IS_PURCHASE_PENDING. onComplete then shows a dialog, and its
        // tvBuy button closes it.
        s.onPurchasesUpdated(BillingResult(0), listOf(Purchase("ads_free", Purchase.PurchaseState.PENDING, false, "t")))
        assertTrue(flag("IS_PURCHASE_PENDING"))
        s.onComplete()
        val pending = ShadowDialog.getLatestDialog()
        assertTrue(pending.isShowing)
        pending.findViewById<View>(R.id.tvBuy).performClick()
        assertFalse(pending.isShowing)
        // The purchased but unacknowledged state removes ads, clears the pending flag and hides
        // the ad container.
        s.onPurchasesUpdated(BillingResult(0), listOf(Purchase("ads_free", Purchase.PurchaseState.PURCHASED, false, "t")))
        AppHost.idle(300)
        assertTrue(flag("REMOVE_ADS_KEY"))
        assertFalse(flag("IS_PURCHASE_PENDING"))
        assertEquals(View.GONE, s.findViewById<View>(R.id.rlAds).visibility)
    }

    @Test
    fun acknowledgedPurchaseRemovesAdsAtOnce() {
        // A purchase of another product changes nothing. Only ads_free removes ads and hides the
        // buy row.
        s.handlePurchases(listOf(Purchase("other", Purchase.PurchaseState.PURCHASED, true, "t")))
        assertFalse(flag("REMOVE_ADS_KEY"))
        s.handlePurchases(listOf(Purchase("ads_free", Purchase.PurchaseState.PURCHASED, true, "t")))
        assertTrue(flag("REMOVE_ADS_KEY"))
        assertEquals(View.GONE, s.findViewById<View>(R.id.llInApp).visibility)
    }
}
