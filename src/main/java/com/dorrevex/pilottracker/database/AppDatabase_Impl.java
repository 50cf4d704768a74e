/*
 * Creates and opens the SQLite schema behind AppDatabase: one table of positions and one of update
 * markers keyed by type, at schema version 1. createOpenHelper wires a RoomOpenHelper delegate
 * whose callbacks build, drop or open the tables. positionDao lazily makes one PositionDao_Impl
 * per database instance, and clearAllTables empties both tables in one transaction.
 */
package com.dorrevex.pilottracker.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * What Room.databaseBuilder loads by name for AppDatabase: the two tables of PositionDao_Impl's
 * SQL, version 1.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile so the unlocked first read in positionDao sees a fully built DAO.
  private volatile PositionDao _positionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // When it opens an existing file, RoomOpenHelper compares the identity hash passed below with
    // the one stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PositionData` (`time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `speed` REAL NOT NULL, `course` REAL NOT NULL, `battery` REAL NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // dataType is the primary key, so each type holds at most one value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UpdateData` (`dataType` TEXT NOT NULL, `dataValue` TEXT NOT NULL, PRIMARY KEY(`dataType`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '54fb6773bf44172e79c6955eefc14aef')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration; the loop after it then lets registered callbacks react.
        _db.execSQL("DROP TABLE IF EXISTS `PositionData`");
        _db.execSQL("DROP TABLE IF EXISTS `UpdateData`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // Prepares table invalidation tracking on the opened connection before user callbacks run.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }
    }, "54fb6773bf44172e79c6955eefc14aef", "54fb6773bf44172e79c6955eefc14aef");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observes both tables, with no view mappings.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "PositionData", "UpdateData");
  }

  @Override
  public void clearAllTables() {
    // Unless main-thread queries are allowed, this throws on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction, so both tables are emptied together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PositionData`");
      _db.execSQL("DELETE FROM `UpdateData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public PositionDao positionDao() {
    if (_positionDao != null) {
      return _positionDao;
    }
    // Double-checked locking: the second null check stops two threads from each creating a DAO.
    synchronized (this) {
      if (_positionDao == null) {
        _positionDao = new PositionDao_Impl(this);
      }
      return _positionDao;
    }
  }
}
