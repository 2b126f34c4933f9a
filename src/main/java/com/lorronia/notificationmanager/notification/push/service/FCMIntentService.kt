/*
 * Reposts each incoming Firebase Cloud Messaging notification payload as a local notification that
 * opens the splash screen. onMessageReceived first sets the shared channelId and notificationId
 * fields and then calls sendOtherNotification, which reads them, so that call order must hold. A
 * message is dropped when it has no notification payload, when its title or body is missing, or
 * when REMOVE_ADS_KEY is true.
 */
package com.lorronia.notificationmanager.notification.push.service

import android.content.Intent
import app.dialog.showNotification
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorronia.notificationmanager.activities.SplashActivity
import com.lorronia.notificationmanager.application.BaseApplication
import java.util.Date
import java.util.Random

class FCMIntentService : FirebaseMessagingService() {

    private var channelId: String? = null
    private var notificationId = 0

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }


    private fun sendOtherNotification(remoteMessage: RemoteMessage) {
        // Data-only messages carry no notification block, so they return here without posting.
        val notification = remoteMessage.notification ?: return
        val title = notification.title
        val body = notification.body
        var isAppInBackground = true
        try {
            // If reading the application flag throws, the default of true stands.
            isAppInBackground = BaseApplication.isAppInBackground
        } catch (e: ExceptionInInitializerError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
        // Whether or not the app is in the background, a tap opens the splash screen.
        var notificationIntent: Intent? =
            if (isAppInBackground) Intent(applicationContext, SplashActivity::class.java) else null
        if (notificationIntent == null) {
            notificationIntent = Intent(applicationContext, SplashActivity::class.java)
        }

        val sharedPreferences = AppPref.getInstance().sharedPreferences
        val isRemoveAds = sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

        if (!isRemoveAds && channelId != null && title != null && body != null) {
            showNotification(
                channelId!!,
                notificationId,
                title,
                body,
                notificationIntent
            )
        }

    }

    override fun onMessageReceived(message: RemoteMessage) {

        channelId = this.packageName + "PUSH"
        // This is seconds since the epoch, reduced modulo Int.MAX_VALUE so it fits an Int:
        // 1,700,000,000,000 ms gives 1,700,000,000. Two messages within the same second get the
        // same id.
        notificationId = try {
            (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // nextInt(8999) yields 0 to 8998, so the fallback id lies between 10 and 9008.
            Random().nextInt(8999) + 10
        }

        sendOtherNotification(message)
    }
}
