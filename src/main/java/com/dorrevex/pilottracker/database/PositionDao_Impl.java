/*
 * Implements PositionDao on Room: PositionData rows are added and removed one at a time and the
 * oldest is watched through LiveData. UpdateData rows hold string pairs that are written with
 * replacement and read back by dataType. Each of the three write methods takes a Kotlin
 * Continuation and hands a Callable to CoroutinesRoom.execute, which runs it away from the caller
 * and resumes the coroutine with its result. Each of those Callables wraps its statement in its
 * own transaction. The two reads return LiveData that reruns its query whenever the invalidation
 * tracker sees the named table change while the LiveData is observed.
 */
package com.dorrevex.pilottracker.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PositionDao_Impl implements PositionDao {
  private final RoomDatabase db;

  // The three adapters are built once in the constructor, each binding an entity's fields to the ?
  // slots of its statement in column order.
  private final EntityInsertionAdapter<PositionData> positionInsertionAdapter;

  private final EntityInsertionAdapter<UpdateData> updateDataInsertionAdapter;

  private final EntityDeletionOrUpdateAdapter<PositionData> positionDeletionAdapter;

  public PositionDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.positionInsertionAdapter = new EntityInsertionAdapter<PositionData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL in place of an id of 0, leaving the key for the database to
        // assign, while any other id is inserted as given; OR ABORT makes a clash with an existing
        // row throw instead of overwriting it.
        return "INSERT OR ABORT INTO `PositionData` (`id`,`time`,`latitude`,`longitude`,`altitude`,`speed`,`course`,`battery`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PositionData value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTime());
        stmt.bindDouble(3, value.getLatitude());
        stmt.bindDouble(4, value.getLongitude());
        stmt.bindDouble(5, value.getAltitude());
        stmt.bindDouble(6, value.getSpeed());
        stmt.bindDouble(7, value.getCourse());
        stmt.bindDouble(8, value.getBattery());
      }
    };
    this.updateDataInsertionAdapter = new EntityInsertionAdapter<UpdateData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any row the new one collides with on a unique constraint and then
        // inserts, so such a write replaces the old value instead of failing.
        return "INSERT OR REPLACE INTO `UpdateData` (`dataType`,`dataValue`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UpdateData value) {
        // bindString does not accept null, so a missing field is bound as SQL NULL instead.
        if (value.getDataType() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDataType());
        }
        if (value.getDataValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDataValue());
        }
      }
    };
    this.positionDeletionAdapter = new EntityDeletionOrUpdateAdapter<PositionData>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so the other fields of the passed object need not match the stored
        // row; an id with no row deletes nothing.
        return "DELETE FROM `PositionData` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PositionData value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public Object insertPosition(final PositionData position, Continuation<? super Long> continuation) {
    // true marks the work as a transaction, so Room runs it on its transaction dispatcher; the
    // Object returned is either the result or the suspension marker used by Kotlin coroutines.
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // setTransactionSuccessful is reached only if the insert returns, so an exception rolls
        // back in endTransaction and propagates to the coroutine.
        db.beginTransaction();
        try {
          // Returns the row id of the new row.
          long _result = positionInsertionAdapter.insertAndReturnId(position);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateInfo(final UpdateData data, Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // With OR REPLACE this is the row id of the newly written row, also when an older one
          // was replaced.
          long _result = updateDataInsertionAdapter.insertAndReturnId(data);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object removePosition(final PositionData position, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The count of deleted rows that handle returns is dropped; the caller only sees Unit.
          positionDeletionAdapter.handle(position);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<PositionData> getFirstPosition() {
    // The queue head: the oldest row by id.
    final String _sql = "Select * from positiondata order by id asc limit 1";
    // No arguments to bind; the pooled statement must outlive every rerun of the Callable below,
    // so it is released only when that Callable is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query is not run inside a transaction.
    return db.getInvalidationTracker().createLiveData(new String[]{"PositionData"}, false, new Callable<PositionData>() {
      @Override
      public PositionData call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "course");
          final int _cursorIndexOfBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "battery");
          final PositionData _result;
          // An empty table yields null, so observers see null when no position is stored.
          if(_cursor.moveToFirst()) {
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final double _tmpAltitude;
            _tmpAltitude = _cursor.getDouble(_cursorIndexOfAltitude);
            final double _tmpSpeed;
            _tmpSpeed = _cursor.getDouble(_cursorIndexOfSpeed);
            final double _tmpCourse;
            _tmpCourse = _cursor.getDouble(_cursorIndexOfCourse);
            final double _tmpBattery;
            _tmpBattery = _cursor.getDouble(_cursorIndexOfBattery);
            // The id is set after construction because the constructor takes no id.
            _result = new PositionData(_tmpTime,_tmpLatitude,_tmpLongitude,_tmpAltitude,_tmpSpeed,_tmpCourse,_tmpBattery);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<UpdateData> getInfo(String type) {
    final String _sql = "SELECT * FROM UpdateData WHERE dataType=?";
    // The type is bound once here, so every rerun of this LiveData queries the same dataType.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null type binds NULL, and dataType=NULL is never true in SQL, so the LiveData then holds
    // null on every run.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    return db.getInvalidationTracker().createLiveData(new String[]{"UpdateData"}, false, new Callable<UpdateData>() {
      @Override
      public UpdateData call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
          final int _cursorIndexOfDataValue = CursorUtil.getColumnIndexOrThrow(_cursor, "dataValue");
          final UpdateData _result;
          // Only the first matching row is read; any further matches are ignored.
          if(_cursor.moveToFirst()) {
            final String _tmpDataType;
            _tmpDataType = _cursor.getString(_cursorIndexOfDataType);
            final String _tmpDataValue;
            _tmpDataValue = _cursor.getString(_cursorIndexOfDataValue);
            _result = new UpdateData(_tmpDataType,_tmpDataValue);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
