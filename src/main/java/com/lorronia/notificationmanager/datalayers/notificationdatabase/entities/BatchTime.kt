package com.lorronia.notificationmanager.datalayers.notificationdatabase.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each row is one stored time value with its own generated id.
 */
@Entity(tableName = "batch_timings")
data class BatchTime(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    var time: Long
)
