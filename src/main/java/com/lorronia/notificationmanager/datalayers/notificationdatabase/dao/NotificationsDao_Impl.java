/*
 * Maps four Room entities (notifications, per-app restriction categories, batch timings and
 * profiles) onto SQLite tables. It does so through insert, delete and update adapters plus two
 * reusable statements, all built once in the constructor from one shared RoomDatabase. Each write
 * method checks it is not inside a suspending transaction, opens a transaction, runs one adapter
 * or statement, marks success, and ends the transaction in a finally block, so a thrown error
 * rolls the write back. Each read method binds its arguments into a pooled RoomSQLiteQuery, walks
 * the cursor into entity objects, and closes the cursor and releases the query in finally.
 */
package com.lorronia.notificationmanager.datalayers.notificationdatabase.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification;
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory;
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime;
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NotificationsDao_Impl implements NotificationsDao {
  /**
   * The one database handle that every adapter and statement below is built on; every transaction
   * in this class begins and ends on it.
   */
  private final RoomDatabase __db;

  /**
   * Each insert adapter compiles one INSERT OR ABORT statement and binds an entity's fields to its
   * placeholders in the order of the column list.
   */
  private final EntityInsertionAdapter<AppNotification> __insertionAdapterOfAppNotification;

  private final EntityInsertionAdapter<AppsRestrictionCategory> __insertionAdapterOfAppsRestrictionCategory;

  private final EntityInsertionAdapter<BatchTime> __insertionAdapterOfBatchTime;

  private final EntityInsertionAdapter<Profiles> __insertionAdapterOfProfiles;

  /**
   * Delete adapters bind only the entity id, so the other fields of the passed object are ignored
   * and the row with that id is removed; if no row has that id, nothing is deleted.
   */
  private final EntityDeletionOrUpdateAdapter<AppNotification> __deletionAdapterOfAppNotification;

  private final EntityDeletionOrUpdateAdapter<AppsRestrictionCategory> __deletionAdapterOfAppsRestrictionCategory;

  private final EntityDeletionOrUpdateAdapter<BatchTime> __deletionAdapterOfBatchTime;

  private final EntityDeletionOrUpdateAdapter<Profiles> __deletionAdapterOfProfiles;

  /**
   * Update adapters rewrite every column of the row whose id equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<AppsRestrictionCategory> __updateAdapterOfAppsRestrictionCategory;

  private final EntityDeletionOrUpdateAdapter<Profiles> __updateAdapterOfProfiles;

  private final EntityDeletionOrUpdateAdapter<BatchTime> __updateAdapterOfBatchTime;

  /**
   * Statements kept for the lifetime of this object and lent out per call with acquire and
   * release; the owning methods bind fresh arguments each time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteNotifications;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePinned;

  /**
   * Builds every adapter and shared statement against the same database, so all later reads and
   * writes go through the one handle passed in here.
   */
  public NotificationsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppNotification = new EntityInsertionAdapter<AppNotification>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL; for an INTEGER PRIMARY KEY column SQLite then
        // assigns a fresh key, so an entity built with id 0 gets a new id instead of a literal 0.
        // OR ABORT makes a constraint conflict throw, which leaves the surrounding transaction
        // unmarked, so it rolls back.
        return "INSERT OR ABORT INTO `Notifications` (`id`,`packageName`,`title`,`description`,`isPinned`,`notifTime`,`key`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppNotification value) {
        // Placeholder indexes start at 1 and follow the column list in the query above, so
        // reordering either side must be mirrored in the other.
        stmt.bindLong(1, value.getId());
        // Nullable string fields bind SQL NULL explicitly because the platform's string binder
        // rejects a null value.
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        final int _tmp;
        // Booleans are stored as integers: true binds 1 and false binds 0; the readers below turn
        // any non-zero value back into true.
        _tmp = value.isPinned() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.getNotifTime());
        if (value.getKey() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getKey());
        }
      }
    };
    this.__insertionAdapterOfAppsRestrictionCategory = new EntityInsertionAdapter<AppsRestrictionCategory>(__db) {
      @Override
      public String createQuery() {
        // Same id handling as the notification insert: id 0 becomes NULL, so the database picks
        // the key.
        return "INSERT OR ABORT INTO `AppRestrictionCategory` (`id`,`packageName`,`category`,`isPinned`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppsRestrictionCategory value) {
        stmt.bindLong(1, value.getId());
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        // Category is stored as a plain integer, with no mapping done in this class.
        stmt.bindLong(3, value.getCategory());
        final int _tmp;
        _tmp = value.isPinned() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__insertionAdapterOfBatchTime = new EntityInsertionAdapter<BatchTime>(__db) {
      @Override
      public String createQuery() {
        // The table name contains a space, so it must stay quoted with backticks in every
        // statement that names it.
        return "INSERT OR ABORT INTO `Batch Timings` (`id`,`time`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BatchTime value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTime());
      }
    };
    this.__insertionAdapterOfProfiles = new EntityInsertionAdapter<Profiles>(__db) {
      @Override
      public String createQuery() {
        // The app list is stored as one string column and is never parsed in this class.
        return "INSERT OR ABORT INTO `Profiles` (`id`,`profileName`,`appListJson`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profiles value) {
        stmt.bindLong(1, value.getId());
        if (value.getProfileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProfileName());
        }
        if (value.getAppListJson() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAppListJson());
        }
      }
    };
    this.__deletionAdapterOfAppNotification = new EntityDeletionOrUpdateAdapter<AppNotification>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Notifications` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppNotification value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfAppsRestrictionCategory = new EntityDeletionOrUpdateAdapter<AppsRestrictionCategory>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AppRestrictionCategory` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppsRestrictionCategory value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfBatchTime = new EntityDeletionOrUpdateAdapter<BatchTime>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Batch Timings` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BatchTime value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfProfiles = new EntityDeletionOrUpdateAdapter<Profiles>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Profiles` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profiles value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfAppsRestrictionCategory = new EntityDeletionOrUpdateAdapter<AppsRestrictionCategory>(__db) {
      @Override
      public String createQuery() {
        // The id placeholder appears twice, once in SET and once in WHERE. Both take getId(), so
        // the row keeps its key: with entity id 7, positions 1 and 5 both bind 7 and the row with
        // id 7 is rewritten. If no row has that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `AppRestrictionCategory` SET `id` = ?,`packageName` = ?,`category` = ?,`isPinned` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppsRestrictionCategory value) {
        stmt.bindLong(1, value.getId());
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        stmt.bindLong(3, value.getCategory());
        final int _tmp;
        _tmp = value.isPinned() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // Position 5 is the WHERE key; it must come from the same id as position 1, or a different
        // row would be matched and given this entity's id.
        stmt.bindLong(5, value.getId());
      }
    };
    this.__updateAdapterOfProfiles = new EntityDeletionOrUpdateAdapter<Profiles>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Profiles` SET `id` = ?,`profileName` = ?,`appListJson` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profiles value) {
        stmt.bindLong(1, value.getId());
        if (value.getProfileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProfileName());
        }
        if (value.getAppListJson() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAppListJson());
        }
        stmt.bindLong(4, value.getId());
      }
    };
    // SET id binds the same id that the WHERE clause matches, so in effect only the time value of
    // that row changes.
    this.__updateAdapterOfBatchTime = new EntityDeletionOrUpdateAdapter<BatchTime>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Batch Timings` SET `id` = ?,`time` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BatchTime value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTime());
        stmt.bindLong(3, value.getId());
      }
    };
    this.__preparedStmtOfDeleteNotifications = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The lowercase table name still matches `Notifications` because SQLite compares table
        // names without regard to case. One statement removes every stored notification of a
        // package.
        final String _query = "delete from notifications where packageName=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePinned = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the pin flag on every category row of the package; the first placeholder is the
        // flag and the second is the package name.
        final String _query = "update apprestrictioncategory set isPinned = ? where packageName=?";
        return _query;
      }
    };
  }

  /**
   * Wraps the single insert in its own transaction: if insert throws, setTransactionSuccessful is
   * skipped and endTransaction in finally rolls back, so no partial row remains.
   */
  @Override
  public void insertNotification(AppNotification appNotification) {
    // Checks that the call is not made from inside a suspending transaction before any blocking
    // database work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppNotification.insert(appNotification);
      // Marking success must come after the write and before endTransaction; without it,
      // endTransaction discards the write.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertCategoryApp(AppsRestrictionCategory appsRestrictionCategory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppsRestrictionCategory.insert(appsRestrictionCategory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertBatchTiming(BatchTime batchTime) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBatchTime.insert(batchTime);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertProfile(Profiles profile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfProfiles.insert(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteNotification(AppNotification appNotification) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the delete for one entity; the affected-row count it returns is not passed on,
      // so callers cannot tell whether a row existed.
      __deletionAdapterOfAppNotification.handle(appNotification);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCategoryApp(AppsRestrictionCategory appsRestrictionCategory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppsRestrictionCategory.handle(appsRestrictionCategory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBatchTiming(BatchTime batchTime) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfBatchTime.handle(batchTime);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteProfile(Profiles profile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfProfiles.handle(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAppsRestrictionsCategory(AppsRestrictionCategory appsRestrictionCategory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the row whose id matches the entity's id is rewritten; an entity whose id was never
      // stored updates nothing.
      __updateAdapterOfAppsRestrictionCategory.handle(appsRestrictionCategory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateProfile(Profiles profile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfProfiles.handle(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateBatchTime(BatchTime batchTime) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBatchTime.handle(batchTime);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Borrows the shared statement and binds the package name before the transaction starts, then
   * runs the delete inside the transaction.
   */
  @Override
  public void deleteNotifications(String packageName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNotifications.acquire();
    int _argIndex = 1;
    // A null package binds NULL, and because packageName=NULL is never true in SQL, no rows are
    // deleted.
    if (packageName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packageName);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of removed rows, which this method does not report.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally hands the statement back even when the delete throws, so later calls
      // can reuse it.
      __preparedStmtOfDeleteNotifications.release(_stmt);
    }
  }

  /**
   * Sets or clears the pin flag for all category rows of one package in one transaction, using the
   * shared update statement.
   */
  @Override
  public void updatePinned(String packageName, boolean isPinned) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePinned.acquire();
    int _argIndex = 1;
    final int _tmp;
    // The flag binds as 1 or 0 into the first placeholder and the package goes into the second,
    // matching the SET-then-WHERE order of the query.
    _tmp = isPinned ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (packageName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packageName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePinned.release(_stmt);
    }
  }

  /**
   * Returns the first row whose package matches, as an entity, or null if no row matches; if
   * several rows share the package, only the first one the cursor yields is read.
   */
  @Override
  public AppsRestrictionCategory checkIfPackageExists(String packageName) {
    final String _sql = "select * from AppRestrictionCategory where packageName=?";
    // RoomSQLiteQuery.acquire takes the SQL and its argument count (1 here) and hands out a pooled
    // query object, which must be released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null package binds NULL, which no row equals, so the method then returns null.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor without copying it, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before any row is read; a missing column throws
      // rather than reading the wrong one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinned");
      final AppsRestrictionCategory _result;
      // moveToFirst returns false on an empty result, which selects the null branch.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final int _tmpCategory;
        _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        // The constructor takes no pin flag, so the stored isPinned value is copied in with
        // setPinned right after; dropping that call would lose the flag.
        _result = new AppsRestrictionCategory(_tmpId,_tmpPackageName,_tmpCategory);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
        // Any non-zero stored value reads back as pinned: 1 gives true and 0 gives false.
        _result.setPinned(_tmp != 0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query is released, and both happen in finally, so an
      // exception while reading leaks neither.
      _statement.release();
    }
  }

  /**
   * Reads every batch timing into a list in cursor order; an empty table yields an empty list,
   * never null.
   */
  @Override
  public List<BatchTime> getAllBatchTimings() {
    final String _sql = "select * from `Batch Timings`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      // The list is presized to the row count, so appending each row never has to grow it.
      final List<BatchTime> _result = new ArrayList<BatchTime>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BatchTime _item;
        final long _tmpId;
        // Id and time are read as longs here, whereas the other tables read their ids as ints.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item = new BatchTime(_tmpId,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Loads every profile; a NULL name or app-list column comes back as a null field.
   */
  @Override
  public List<Profiles> getAllProfiles() {
    final String _sql = "select * from Profiles";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProfileName = CursorUtil.getColumnIndexOrThrow(_cursor, "profileName");
      final int _cursorIndexOfAppListJson = CursorUtil.getColumnIndexOrThrow(_cursor, "appListJson");
      final List<Profiles> _result = new ArrayList<Profiles>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Profiles _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpProfileName;
        if (_cursor.isNull(_cursorIndexOfProfileName)) {
          _tmpProfileName = null;
        } else {
          _tmpProfileName = _cursor.getString(_cursorIndexOfProfileName);
        }
        final String _tmpAppListJson;
        if (_cursor.isNull(_cursorIndexOfAppListJson)) {
          _tmpAppListJson = null;
        } else {
          _tmpAppListJson = _cursor.getString(_cursorIndexOfAppListJson);
        }
        _item = new Profiles(_tmpId,_tmpProfileName,_tmpAppListJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one profile by id and returns null when no row has that id.
   */
  @Override
  public Profiles getProfile(int id) {
    final String _sql = "SELECT * FROM profiles WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id binds as a long; a primitive argument has no null case to handle.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProfileName = CursorUtil.getColumnIndexOrThrow(_cursor, "profileName");
      final int _cursorIndexOfAppListJson = CursorUtil.getColumnIndexOrThrow(_cursor, "appListJson");
      final Profiles _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpProfileName;
        if (_cursor.isNull(_cursorIndexOfProfileName)) {
          _tmpProfileName = null;
        } else {
          _tmpProfileName = _cursor.getString(_cursorIndexOfProfileName);
        }
        final String _tmpAppListJson;
        if (_cursor.isNull(_cursorIndexOfAppListJson)) {
          _tmpAppListJson = null;
        } else {
          _tmpAppListJson = _cursor.getString(_cursorIndexOfAppListJson);
        }
        _result = new Profiles(_tmpId,_tmpProfileName,_tmpAppListJson);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * exists(...) yields exactly one row holding 0 or 1, so column 0 is read directly; the false
   * branch only covers a cursor with no rows.
   */
  @Override
  public boolean isNameAlreadyAdded(String profileName) {
    final String _sql = "select exists(SELECT * FROM profiles WHERE profileName = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The name comparison uses =, so it is an exact match; a null name matches nothing and gives
    // false.
    if (profileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, profileName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the same lookup as checkIfPackageExists through the lowercase table name and builds the
   * entity the same way, including the later setPinned call.
   */
  @Override
  public AppsRestrictionCategory getAppRestrictionsCategory(String packageName) {
    final String _sql = "select * from apprestrictioncategory where packageName=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinned");
      final AppsRestrictionCategory _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final int _tmpCategory;
        _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        _result = new AppsRestrictionCategory(_tmpId,_tmpPackageName,_tmpCategory);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
        _result.setPinned(_tmp != 0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every category row with its pin flag restored; an empty table gives an empty list.
   */
  @Override
  public List<AppsRestrictionCategory> getAllCategoryApp() {
    final String _sql = "select * from AppRestrictionCategory";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinned");
      final List<AppsRestrictionCategory> _result = new ArrayList<AppsRestrictionCategory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppsRestrictionCategory _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final int _tmpCategory;
        _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        _item = new AppsRestrictionCategory(_tmpId,_tmpPackageName,_tmpCategory);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
        _item.setPinned(_tmp != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Builds each notification from all seven columns; unlike the category rows, the pin flag goes
   * straight into the constructor.
   */
  @Override
  public List<AppNotification> getAllNotifications() {
    final String _sql = "select * from Notifications";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinned");
      final int _cursorIndexOfNotifTime = CursorUtil.getColumnIndexOrThrow(_cursor, "notifTime");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final List<AppNotification> _result = new ArrayList<AppNotification>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppNotification _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final boolean _tmpIsPinned;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
        _tmpIsPinned = _tmp != 0;
        final long _tmpNotifTime;
        // Notification time is read as a long, matching how it is bound on insert.
        _tmpNotifTime = _cursor.getLong(_cursorIndexOfNotifTime);
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        _item = new AppNotification(_tmpId,_tmpPackageName,_tmpTitle,_tmpDescription,_tmpIsPinned,_tmpNotifTime,_tmpKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reports whether any stored notification has the given key; the column is quoted with backticks
   * because KEY is also an SQL keyword.
   */
  @Override
  public boolean checkIfKeyAlreadyExists(String key) {
    final String _sql = "select exists(SELECT * FROM notifications WHERE `key` = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, which no row equals, so the answer is false.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * An empty list means no type converters are needed, because every field binds as an integer,
   * long or string.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
