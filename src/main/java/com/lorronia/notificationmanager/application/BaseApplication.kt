/*
 * Initializes process-wide state at app start and, by observing the process lifecycle, logs an
 * event and sets BillingAdsActivity's refresh flag whenever the whole app moves to the background.
 */
package com.lorronia.notificationmanager.application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.common.module.storage.AppPref
import com.lorronia.notificationmanager.activities.BillingAdsActivity
import app.dialog.updateScreenSize
import app.utils.logging.AdEventLogger
import java.util.Date
import java.util.Random

class BaseApplication : MultiDexApplication(), LifecycleObserver {

    companion object {
        lateinit var instance: BaseApplication
        var isAppInBackground = true
    }

    /**
     * Returns whole seconds since the epoch, taken modulo Int.MAX_VALUE so the value fits an Int;
     * if that throws, it returns a random value from 10 to 9008 instead.
     */
    fun generateId(): Int {
        return try {
            (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            val r = Random()
            r.nextInt(8999) + 10
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        AdEventLogger.logEvent("app", "inbg")
        BillingAdsActivity.setRefreshFlag(true)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MultiDex.install(this)
        // Must run before the AppPref.getInstance() call below, which writes a preference.
        AppPref.initialize(this)
        updateScreenSize()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        AppPref.getInstance().setValue("NATIVE_ADS_CODE", "ca-app-pub-0000000000000000/0000000000")
    }
}
