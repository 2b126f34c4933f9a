package com.lorronia.notificationmanager.datalayers.notificationdatabase.entities

import android.graphics.drawable.Drawable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "apps_category_info")
data class AppsRestrictionCategory(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val packageName: String,
    var category: Int = 0
) {
    /**
     * Reading this before it is assigned throws, including on every row loaded from the database.
     */
    @Ignore
    lateinit var appName: String


    @Ignore
    var appIcon: Drawable? = null


    @Ignore
    var isSelected: Boolean = false

    @Ignore
    var isPinned: Boolean = false
}
