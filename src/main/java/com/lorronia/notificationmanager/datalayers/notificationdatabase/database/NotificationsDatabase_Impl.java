/*
 * Builds the SQLite helper for the notifications database: a RoomOpenHelper delegate creates or
 * drops the four tables, the invalidation tracker watches the same four, clearAllTables empties
 * them in one transaction, and getNotificationsDao makes one DAO on first use and returns it
 * after.
 */
package com.lorronia.notificationmanager.datalayers.notificationdatabase.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lorronia.notificationmanager.datalayers.notificationdatabase.dao.NotificationsDao;
import com.lorronia.notificationmanager.datalayers.notificationdatabase.dao.NotificationsDao_Impl;

import java.util.HashMap;
import java.util.Set;

/**
 * Room database implementation (the form Room 2.3.0 generates): the four tables NotificationsDao_Impl
 * reads and writes, version 1.
 */
public final class NotificationsDatabase_Impl extends NotificationsDatabase {
  private volatile NotificationsDao _notificationsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `isPinned` INTEGER NOT NULL, `notifTime` INTEGER NOT NULL, `key` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppRestrictionCategory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` TEXT NOT NULL, `category` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL)");
        // The table name holds a space, so every statement here must keep it in backquotes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Batch Timings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `profileName` TEXT NOT NULL, `appListJson` TEXT NOT NULL)");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // The same hash string is given to RoomOpenHelper as the identity hash; Room compares the
        // stored copy with it on open, so both must stay equal.
        _db.execSQL(RoomMasterTable.createInsertQuery("d71e865f6579781a01d77712d4700deb"));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls this when it rebuilds the database instead of migrating; each of the four
        // tables created above must be dropped here.
        _db.execSQL("DROP TABLE IF EXISTS `Notifications`");
        _db.execSQL("DROP TABLE IF EXISTS `AppRestrictionCategory`");
        _db.execSQL("DROP TABLE IF EXISTS `Batch Timings`");
        _db.execSQL("DROP TABLE IF EXISTS `Profiles`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open database and starts tracking, so observers of these tables hear of
        // changes made through it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d71e865f6579781a01d77712d4700deb");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty maps: none of these tables has shadow tables and no views are declared.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the created tables exactly, space included, or changes to them go
    // unseen.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Notifications", "AppRestrictionCategory", "Batch Timings", "Profiles");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // A failing DELETE skips setTransactionSuccessful, so endTransaction in finally rolls back all
    // four deletes together.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Notifications`");
      _db.execSQL("DELETE FROM `AppRestrictionCategory`");
      _db.execSQL("DELETE FROM `Batch Timings`");
      _db.execSQL("DELETE FROM `Profiles`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public NotificationsDao getNotificationsDao() {
    // Double-checked locking on the volatile field: the first read avoids the lock, and the
    // second, inside it, keeps two threads from each making a DAO.
    if (_notificationsDao != null) {
      return _notificationsDao;
    } else {
      synchronized(this) {
        if(_notificationsDao == null) {
          _notificationsDao = new NotificationsDao_Impl(this);
        }
        return _notificationsDao;
      }
    }
  }
}
