/*
 * Builds a promotional screen from a locally read JSON config parsed into AdDataResponse: a
 * Glide-loaded logo, a description and the button texts. init must run before clicks, because it
 * both sets the lateinit response and attaches the click listeners. Navigate opens the config's
 * store URL with a view intent. Skip starts MainActivity with a "comeFromDemo" flag and finishes.
 * Back finishes this activity and those below it in the task.
 */
package com.lorronia.notificationmanager.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.lorronia.notificationmanager.R

import com.lorronia.notificationmanager.R.id as AppViewIds
import app.consent.AdsView
import app.dialog.readJsonFile

class DemoActivity : BillingAdsActivity(), View.OnClickListener {

    private lateinit var adDataResponse: AdDataResponse
    override fun getLayoutResId(): Int = R.layout.activity_demo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val data = readJsonFile(this)
        adDataResponse = Gson().fromJson(data, AdDataResponse::class.java)
        val changeStatus = adDataResponse.changeStatus
        // An exception thrown while starting the image load is printed, and the rest of the screen
        // still fills in.
        try {
            Glide.with(this).load(changeStatus?.appLogo).into(findViewById<AppCompatImageView>(AppViewIds.ivLogo))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<AppCompatTextView>(AppViewIds.tvDescription)?.text = changeStatus?.description
        // Button text may hold "name##label"
        val parts = changeStatus?.buttonText?.split("##")?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        if (parts?.size == 2) {
            findViewById<AppCompatTextView>(AppViewIds.tvName)?.text = parts[0]
            findViewById<AppCompatTextView>(AppViewIds.tvNavigate)?.text = parts[1]
        } else {
            findViewById<AppCompatTextView>(AppViewIds.tvNavigate)?.text = changeStatus?.buttonText
        }
        setClickListeners()
    }

    private fun setClickListeners() {
        findViewById<AppCompatTextView>(AppViewIds.tvNavigate).setOnClickListener(this)
        findViewById<AppCompatTextView>(AppViewIds.tvSkip).setOnClickListener(this)
    }


    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.tvNavigate -> openUrl(adDataResponse.changeStatus?.playStoreUrl)
            R.id.tvSkip -> navigateToMain()
        }
    }

    private fun openUrl(url: String?) {
        // A null URL does nothing. If no app can handle the view intent, startActivity throws
        // ActivityNotFoundException.
        url?.let {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(it)
                startActivity(this)
            }
        }

    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("comeFromDemo", true)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() = finishAffinity()

    override fun getConsentCallback(): AdsView? = null
}
