/*
 * Shows the bundled license pages in a WebView. onCreate calls init, which sets the toolbar title
 * and a back icon, narrows the WebView with side margins, styles the status bar and then loads the
 * asset HTML. The back icon goes through the activity's normal back handling.
 */
package com.lorronia.notificationmanager.activities

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.lorronia.notificationmanager.R
import app.consent.AdsView
import java.io.IOException

class LicenseDetailActivity : BillingAdsActivity() {
    private fun onBackClick() {
        onBackPressed()
    }

    override fun getLayoutResId() = R.layout.comman_activity_webview_all

    private fun init() {
        setUpToolbar()
        // The margins are in pixels: 20 on the left and right, none on top or bottom. The cast
        // assumes the WebView's parent supplies MarginLayoutParams, and reassigning the params
        // makes the layout apply the change.
        findViewById<WebView>(R.id.wvAll).layoutParams.apply {
            this as ViewGroup.MarginLayoutParams
            setMargins(
                20,
                0, 20, 0
            )
        }.also { layoutParams ->
            findViewById<WebView>(R.id.wvAll)?.layoutParams = layoutParams
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        // Runs after the colorPrimary assignment above, so the status bar ends up white, with dark
        // icons from the light-status-bar flag.
        setupWindow()
        loadUrl()
    }

    private fun loadUrl() {
        findViewById<WebView>(R.id.wvAll)?.apply {
            clearCache(true)
            settings.builtInZoomControls = true
            setInitialScale(2)
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            try {
                // Every name under the license asset folder that ends in .html is passed to
                // loadUrl in listing order, and each load replaces the one before. If listing the
                // folder throws IOException, the stack trace is printed and no page is loaded.
                for (name in assets.list("license")!!) {
                    if (!TextUtils.isEmpty(name) && name.endsWith(".html"))
                        loadUrl("file:///android_asset/license/$name")
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text =
            getString(R.string.license_credits)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener { onBackClick() }
    }

    override fun setupWindow() {
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    override fun getConsentCallback(): AdsView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
