package com.common.module.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.lorronia.notificationmanager.R

/** Shows the privacy policy page given in the "url" extra. */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        // A missing "url" extra reaches loadUrl as null. The WebView keeps default settings, so
        // JavaScript is off.
        findViewById<WebView>(R.id.wvPrivacyPolicy).loadUrl(intent.getStringExtra("url"))
    }
}
