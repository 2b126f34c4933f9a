/*
 * Defines the Room database that holds the four entity tables and hands out one shared instance
 * through getDatabase, which builds it lazily on the first call. The instance allows queries on
 * the main thread, so the blocking DAO methods can be called from UI code without Room rejecting
 * them.
 */
package com.lorronia.notificationmanager.datalayers.notificationdatabase.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.dao.NotificationsDao
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles

/**
 * With exportSchema off, no schema file is written; changing an entity needs a higher version and
 * a migration for existing installs.
 */
@Database(
    entities = [AppNotification::class, Profiles::class, AppsRestrictionCategory::class, BatchTime::class],
    version = 1,
    exportSchema = false
)
abstract class NotificationsDatabase : RoomDatabase() {
    abstract fun getNotificationsDao(): NotificationsDao

    companion object {
        @Volatile
        lateinit var INSTANCE: NotificationsDatabase

        fun getDatabase(context: Context): NotificationsDatabase {
            // The check is repeated inside the lock, so only the first of two racing threads builds
            // the database.
            if (!::INSTANCE.isInitialized) {
                synchronized(this) {
                    // This name is the on-disk database file; changing it opens a new, empty
                    // database.
                    val builder = Room.databaseBuilder(
                        context,
                        NotificationsDatabase::class.java,
                        "contact_database"
                    )
                    builder.allowMainThreadQueries()

                    if (!::INSTANCE.isInitialized) INSTANCE = builder.build()
                }
            }
            return INSTANCE
        }
    }
}
