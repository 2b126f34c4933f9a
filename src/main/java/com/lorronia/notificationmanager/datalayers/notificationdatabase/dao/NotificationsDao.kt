/*
 * Declares the Room queries for the four tables of the notifications database: captured
 * notifications, profiles, per-app category rows and batch timings. Room generates the
 * implementation, and every method is a plain blocking call that returns values or nullable rows
 * on the calling thread. Inserts marked REPLACE overwrite a row whose primary key already exists
 * instead of failing.
 */
package com.lorronia.notificationmanager.datalayers.notificationdatabase.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles

@Dao
interface NotificationsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNotification(notification: AppNotification)

    @Delete
    fun deleteNotification(notification: AppNotification)

    /**
     * Removes every notification of the given package in one statement.
     */
    @Query("DELETE FROM notifications WHERE  packageName = :packageName")
    fun deleteNotifications(packageName: String)

    /**
     * True when any stored notification has this key; the column is quoted because KEY is an SQL
     * keyword.
     */
    @Query("SELECT EXISTS(SELECT id FROM notifications WHERE `key` = :key)")
    fun checkIfKeyAlreadyExists(key: String): Boolean

    @Query("SELECT * FROM notifications")
    fun getAllNotifications(): List<AppNotification>

    /**
     * Changes only the pin flag of rows with this key; an unknown key updates nothing.
     */
    @Query("UPDATE notifications SET isPinned = :isPinned WHERE `key` = :key ")
    fun updatePinned(key: String, isPinned: Boolean)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertProfile(profilesAppList: Profiles)


    @Query("SELECT * FROM profiles")
    fun getAllProfiles(): List<Profiles>


    @Delete
    fun deleteProfile(profile: Profiles)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateProfile(profile: Profiles)

    /**
     * Null when no profile has this id.
     */
    @Query("SELECT * FROM profiles WHERE id = :id")
    fun getProfile(id: Int): Profiles?


    @Query("SELECT EXISTS(SELECT * FROM profiles WHERE profileName = :name)")
    fun isNameAlreadyAdded(name: String): Boolean


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBatchTiming(batchTime: BatchTime)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCategoryApp(categoryApp: AppsRestrictionCategory)

    @Delete
    fun deleteCategoryApp(categoryApp: AppsRestrictionCategory)

    @Query("SELECT * FROM apps_category_info")
    fun getAllCategoryApp(): List<AppsRestrictionCategory>


    @Query("SELECT * FROM apps_category_info WHERE packageName = :pkgName")
    fun getAppRestrictionsCategory(pkgName: String): AppsRestrictionCategory?

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateAppsRestrictionsCategory(app: AppsRestrictionCategory)

    /**
     * Runs the same query as getAppRestrictionsCategory; null means the package has no row yet.
     */
    @Query("SELECT * FROM apps_category_info WHERE packageName = :packageName")
    fun checkIfPackageExists(packageName: String): AppsRestrictionCategory?

    @Query("SELECT * FROM batch_timings")
    fun getAllBatchTimings(): List<BatchTime>

    @Delete
    fun deleteBatchTiming(batchTime: BatchTime)

    @Update
    fun updateBatchTime(batchTime: BatchTime)

}
