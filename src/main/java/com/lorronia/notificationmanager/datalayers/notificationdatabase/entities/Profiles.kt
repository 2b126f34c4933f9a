/*
 * Room row for a named profile whose app list is kept as a single JSON string; it is also
 * Serializable.
 */
package com.lorronia.notificationmanager.datalayers.notificationdatabase.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "profiles")
data class Profiles(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var profileName: String,
    var appListJson: String,
): Serializable
