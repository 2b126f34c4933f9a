/*
 * Handles each notification another app posts. It looks up or creates the package's stored
 * category and cancels the notification for categories 3 and 2. For other categories it cancels it
 * and adds the app to the batch list when batching is on and the app is in the current profile. It
 * then stores the notification once per key, unless category 3 returned early. The profile's and
 * the batch list's app lists are StringListModel JSON read with Gson.
 */
package com.lorronia.notificationmanager.notificationlistenerservice

import android.app.Notification
import android.content.pm.PackageManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.lorronia.notificationmanager.datalayers.notificationdatabase.dao.NotificationsDao
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel

/**
 * Records, hides, blocks and batches the notifications other apps post, by the category stored for
 * each package: 3 blocked app, 2 blocked content, 1 whitelist, anything else batched while batching
 * is on and the app is in the current profile.
 */
class NotificationService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // The app's own notifications are neither recorded nor cancelled.
        if (sbn.packageName == packageName) return
        val dao = NotificationsDatabase.getDatabase(this).getNotificationsDao()
        var app = dao.getAppRestrictionsCategory(sbn.packageName)
        // A package seen for the first time gets a stored row, built from 0 and its package name,
        // and is handled by that object's category.
        if (app == null) {
            app = AppsRestrictionCategory(0, sbn.packageName)
            dao.insertCategoryApp(app)
        }
        when (app.category) {
            3 -> {
                cancelNotification(sbn.key)
                return
            }
            // Blocked content is removed from the shade but still recorded below.
            2 -> cancelNotification(sbn.key)
            1 -> {}
            else -> if (AppPref.getInstance().getValue("is_batch_enabled", false) && isInCurrentProfile(dao, sbn.packageName)) {
                cancelNotification(sbn.key)
                addToBatchList(sbn.packageName)
            }
        }
        // Keys identify a posted notification, so an update posted again under the same key is
        // recorded only once.
        if (!dao.checkIfKeyAlreadyExists(sbn.key)) {
            val extras = sbn.notification.extras
            dao.insertNotification(
                AppNotification(
                    packageName = sbn.packageName,
                    title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "",
                    description = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "",
                    isPinned = app.isPinned,
                    notifTime = sbn.postTime,
                    key = sbn.key
                )
            )
        }
    }

    private fun isInCurrentProfile(dao: NotificationsDao, packageName: String): Boolean {
        // The current profile id comes from "profile", 1 when unset; with no such profile nothing
        // is batched.
        val profile = dao.getProfile(AppPref.getInstance().getValue("profile", 1)) ?: return false
        return Gson().fromJson(profile.appListJson, StringListModel::class.java).data.any { it.packageName == packageName }
    }

    /**
     * Adds the app once to "batch_list", the StringListModel JSON that BatchNotificationWorker
     * summarises at the next batch time.
     */
    private fun addToBatchList(packageName: String) {
        val json = AppPref.getInstance().getValue("batch_list", "")
        // An empty string means no batch yet, so a new list starts.
        val apps = if (json.isEmpty()) ArrayList() else Gson().fromJson(json, StringListModel::class.java).data
        if (apps.any { it.packageName == packageName }) return
        val app = AppsRestrictionCategory(0, packageName)
        app.appName = try {
            packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            packageName
        }
        apps.add(app)
        AppPref.getInstance().setValue("batch_list", Gson().toJson(StringListModel(apps)))
    }
}
