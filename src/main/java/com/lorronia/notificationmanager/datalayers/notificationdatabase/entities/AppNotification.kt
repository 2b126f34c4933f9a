/*
 * Room row for one captured notification; the @Ignore fields are not stored, so the app name,
 * selection flag and icon reset to defaults whenever a row is read back.
 */
package com.lorronia.notificationmanager.datalayers.notificationdatabase.entities

import android.graphics.drawable.Drawable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "notifications")
data class AppNotification(
    @PrimaryKey
    val id: Int = 0,
    val packageName: String,
    val title: String,
    val description: String,
    val isPinned: Boolean,
    val notifTime: Long,
    val key: String,
) {
    @Ignore
    var appName: String = ""

    @Ignore
    var isSelected: Boolean = false

    @Ignore
    var drawable: Drawable? = null
}
