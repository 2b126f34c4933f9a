/*
 * Groups one app's notifications with its package, name and icon, plus selection, pin and
 * latest-time fields that callers change in place.
 */
package com.lorronia.notificationmanager.datalayers.notificationdatabase.models

import android.graphics.drawable.Drawable
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification

/**
 * Every field except lstNotifications has a default, so that list must always be supplied.
 */
data class GroupNotificationHistoryModel(
    var isSelected: Boolean = false,
    var lastNotificationTime: Long = 0L,
    val packageName: String = "",
    val appName: String = "",
    val appIcon: Drawable? = null,
    val lstNotifications: MutableList<AppNotification>,
    var isPinned: Boolean = true,
    var lstShortNotifications: MutableList<AppNotification>? = null
)
