/*
 * Implements CountingPresetDao on a RoomDatabase. The constructor builds one insertion adapter and
 * one reusable delete statement, and the methods share them. all() reads every row into a
 * CountingPreset inside a transaction and runs the query again whenever counting_preset changes.
 * insert and removeAt wrap their write in a transaction inside an Rx source, so nothing touches
 * the database until a subscriber arrives.
 */
package com.prinetec.mercuryscales.data.other;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * CountingPresetDao over the counting_preset table. The Completable and Single do their work when
 * subscribed.
 */
@SuppressWarnings("unchecked")
public final class CountingPresetDao_Impl implements CountingPresetDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<CountingPreset> insertionAdapter;

  private final SharedSQLiteStatement removeAtStatement;

  public CountingPresetDao_Impl(RoomDatabase __db) {
    this.db = __db;
    // The insertion adapter binds id, name and weight to the three placeholders in column order.
    this.insertionAdapter = new EntityInsertionAdapter<CountingPreset>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets an id of 0 be auto-generated
        return "INSERT OR ABORT INTO `counting_preset` (`_id`,`preset_text`,`preset_weight`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CountingPreset value) {
        // A non-zero id is inserted as given, and under OR ABORT an _id that already exists makes
        // the insert throw.
        stmt.bindLong(1, value.getId());
        // A null name is bound with bindNull because bindString does not accept null.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindDouble(3, value.getWeight());
      }
    };
    // One compiled delete statement is shared across calls: removeAt borrows it with acquire and
    // hands it back with release.
    this.removeAtStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from counting_preset where _id = ?";
        return _query;
      }
    };
  }

  /**
   * Re-emits whenever counting_preset changes; the read runs in a transaction, as @Transaction
   * asks.
   */
  @Override
  public Flowable<List<CountingPreset>> all() {
    // The query takes no arguments, and the statement is released only when the callable holding
    // it is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from counting_preset", 0);
    // true runs the read inside a transaction, and the table list names counting_preset as the
    // table whose changes re-run the callable.
    return RxRoom.createFlowable(db, true, new String[]{"counting_preset"}, new Callable<List<CountingPreset>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<CountingPreset> call() throws Exception {
        db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(db, _statement, false, null);
          try {
            // Column indexes are looked up once by name before the loop, and a missing column
            // throws instead of reading a wrong value.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_text");
            final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_weight");
            // The list is sized to the row count, and an empty table gives an empty list.
            final List<CountingPreset> _result = new ArrayList<CountingPreset>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              _result.add(new CountingPreset(_cursor.getLong(_cursorIndexOfId), _tmpName, _cursor.getDouble(_cursorIndexOfWeight)));
            }
            // The transaction is marked successful only after every row is read, so endTransaction
            // commits it.
            db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          db.endTransaction();
        }
      }
    });
  }

  @Override
  public Single<Long> insert(final CountingPreset preset) {
    return Single.fromCallable(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // insertAndReturnId gives the new row id. If it throws, the error reaches the Single and
          // the unmarked transaction rolls back.
          final long _result = insertionAdapter.insertAndReturnId(preset);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable removeAt(final int id) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The shared statement is bound before the transaction, and the finally block returns it
        // even when the delete throws.
        final SupportSQLiteStatement _stmt = removeAtStatement.acquire();
        _stmt.bindLong(1, id);
        db.beginTransaction();
        try {
          // An id that matches no row deletes nothing and raises no error.
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
          removeAtStatement.release(_stmt);
        }
        // Completable.fromCallable ignores the returned value and completes once call() returns.
        return null;
      }
    });
  }

  /**
   * None of these queries needs a type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
