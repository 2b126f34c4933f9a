/*
 * Posts a fixed reminder notification titled with the app name and using the
 * notification_description string, on channel packageName plus ANDROID, and a tap opens the splash
 * intent. It is skipped while REMOVE_ADS_KEY is true.
 */
package com.lorronia.notificationmanager.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dialog.buildSplashIntent
import app.dialog.showNotification
import com.common.module.storage.AppPref
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.application.BaseApplication

class NotificationWorkManager(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        val channelId: String = context.packageName + "ANDROID"
        val clickIntent = context.buildSplashIntent()
        val notificationTitle: String = context.resources.getString(R.string.app_name)
        val notificationDescription: String = context.resources.getString(R.string.notification_description)
        val sharedPreferences = AppPref.getInstance().sharedPreferences
        val isRemoveAds = sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (!isRemoveAds) {
            // The id comes from BaseApplication.generateId(), so applicationContext must be that
            // class or the cast throws.
            context.showNotification(
                channelId,
                (applicationContext as BaseApplication).generateId(),
                notificationTitle,
                notificationDescription,
                clickIntent
            )
        }
        // Success is returned even when the notification is skipped, so the periodic schedule
        // keeps running.
        return Result.success()
    }
}
