/*
 * Implements GoodsDao on the fgoods table through the RoomDatabase in db. The constructor prepares
 * an insert adapter and an update adapter, which share bindGoods for column order, and three fixed
 * statements that executeShared reuses. readGoods turns a cursor into Goods for every list,
 * single, observed and paged read. readXmlElements maps the alias-named export columns instead.
 * Observed queries run again each time fgoods is reported changed, and they release their
 * statement only when finalized. deleteIn compiles a fresh statement on each subscription.
 */
package com.prinetec.mercuryscales.data.goods;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetPagingSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.prinetec.mercuryscales.model.converter.XmlElement;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * GoodsDao over the fgoods table. As in CategoryDao_Impl, each Completable and Single does its work
 * when subscribed, and each write runs in its own transaction. getXmlElements and
 * getXmlElementsSize query at once, so they must not be called on the main thread.
 */
@SuppressWarnings("unchecked")
public final class GoodsDao_Impl implements GoodsDao {
  /**
   * Shared by the adapters and statements; every query and transaction goes through it.
   */
  private final RoomDatabase db;

  /**
   * INSERT OR REPLACE means a Goods whose _id already exists replaces that row, so insertGoods and
   * insertMany also overwrite.
   */
  private final EntityInsertionAdapter<Goods> insertionAdapter;

  /**
   * UPDATE OR ABORT: a constraint conflict aborts the statement, and the exception ends the
   * caller's Completable.
   */
  private final EntityDeletionOrUpdateAdapter<Goods> updateAdapter;

  /**
   * Deletes fgoods' row in sqlite_sequence. SQLite then takes the next AUTOINCREMENT id from the
   * largest _id still present, so after deleteAllGoods the next insert gets _id 1.
   */
  private final SharedSQLiteStatement throwOffSequenceGoodsStatement;

  /**
   * SharedSQLiteStatement compiles each query once and lends the compiled statement out for reuse.
   */
  private final SharedSQLiteStatement updateGoodWithPicStatement;

  private final SharedSQLiteStatement deleteAllGoodsStatement;

  public GoodsDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<Goods>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets an id of 0 be auto-generated
        return "INSERT OR REPLACE INTO `fgoods` (`_id`,`gname`,`fcategory`,`gpic`,`gbarcode`,`gcode`,`gprice`,`gmade`,`gvalid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Goods value) {
        bindGoods(stmt, value);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Goods>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `fgoods` SET `_id` = ?,`gname` = ?,`fcategory` = ?,`gpic` = ?,`gbarcode` = ?,`gcode` = ?,`gprice` = ?,`gmade` = ?,`gvalid` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Goods value) {
        bindGoods(stmt, value);
        // Index 10 is the WHERE _id. Index 1 binds the same id, so _id is set to its current
        // value.
        stmt.bindLong(10, value.getId());
      }
    };
    this.throwOffSequenceGoodsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from sqlite_sequence where name = 'fgoods'";
        return _query;
      }
    };
    this.updateGoodWithPicStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update fgoods set gpic = ? where _id = ?";
        return _query;
      }
    };
    this.deleteAllGoodsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from fgoods";
        return _query;
      }
    };
  }

  /**
   * Binds the nine columns at indices 1 to 9 in table order; both adapters rely on this order. A
   * null name or pic binds NULL, which the NOT NULL columns reject, so such a Goods fails on
   * write.
   */
  private static void bindGoods(SupportSQLiteStatement stmt, Goods value) {
    // In an insert, an id of 0 turns into NULL through nullif and SQLite assigns a new id. In an
    // update, 0 stays 0.
    stmt.bindLong(1, value.getId());
    if (value.getName() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getName());
    }
    stmt.bindLong(3, value.getIdCategory());
    if (value.getPic() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getPic());
    }
    stmt.bindLong(5, value.getBarCode());
    stmt.bindLong(6, value.getCode());
    stmt.bindDouble(7, value.getPrice());
    stmt.bindLong(8, value.getMadeDate());
    stmt.bindLong(9, value.getValidDate());
  }

  /**
   * Reads every row of the cursor as Goods; throws if a column of fgoods is missing.
   */
  private static List<Goods> readGoods(Cursor _cursor) {
    // Indexes are looked up by name once, before the loop, so the column order of select * does
    // not matter.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "gname");
    final int _cursorIndexOfIdCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "fcategory");
    final int _cursorIndexOfPic = CursorUtil.getColumnIndexOrThrow(_cursor, "gpic");
    final int _cursorIndexOfBarCode = CursorUtil.getColumnIndexOrThrow(_cursor, "gbarcode");
    final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "gcode");
    final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "gprice");
    final int _cursorIndexOfMadeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "gmade");
    final int _cursorIndexOfValidDate = CursorUtil.getColumnIndexOrThrow(_cursor, "gvalid");
    // An empty cursor gives an empty list.
    final List<Goods> _result = new ArrayList<Goods>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final String _tmpName;
      if (_cursor.isNull(_cursorIndexOfName)) {
        _tmpName = null;
      } else {
        _tmpName = _cursor.getString(_cursorIndexOfName);
      }
      final String _tmpPic;
      if (_cursor.isNull(_cursorIndexOfPic)) {
        _tmpPic = null;
      } else {
        _tmpPic = _cursor.getString(_cursorIndexOfPic);
      }
      // Arguments follow the Goods constructor order. gcode is read as an int; the other integer
      // columns are read as longs.
      _result.add(new Goods(_cursor.getLong(_cursorIndexOfId), _tmpName,
          _cursor.getLong(_cursorIndexOfIdCategory), _tmpPic, _cursor.getLong(_cursorIndexOfBarCode),
          _cursor.getInt(_cursorIndexOfCode), _cursor.getDouble(_cursorIndexOfPrice),
          _cursor.getLong(_cursorIndexOfMadeDate), _cursor.getLong(_cursorIndexOfValidDate)));
    }
    return _result;
  }

  /**
   * Reads the export rows. Columns are matched to XmlElement fields by their aliases; a field with
   * no column keeps its default.
   */
  private static List<XmlElement> readXmlElements(Cursor _cursor) {
    // getColumnIndex returns -1 for a missing column instead of throwing. The query's code1 and
    // barcode columns are never read here.
    final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
    final int _cursorIndexOfCategory = CursorUtil.getColumnIndex(_cursor, "category");
    final int _cursorIndexOfCode = CursorUtil.getColumnIndex(_cursor, "code");
    final int _cursorIndexOfPrice = CursorUtil.getColumnIndex(_cursor, "price");
    final int _cursorIndexOfPicture = CursorUtil.getColumnIndex(_cursor, "picture");
    final List<XmlElement> _result = new ArrayList<XmlElement>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final XmlElement _item = new XmlElement();
      if (_cursorIndexOfName != -1 && !_cursor.isNull(_cursorIndexOfName)) {
        _item.setName(_cursor.getString(_cursorIndexOfName));
      }
      if (_cursorIndexOfCategory != -1 && !_cursor.isNull(_cursorIndexOfCategory)) {
        // category is NULL when no category_table row has this fcategory. The field then keeps its
        // default.
        _item.setCategory(_cursor.getString(_cursorIndexOfCategory));
      }
      // gcode is NOT NULL, so no null check is made.
      if (_cursorIndexOfCode != -1) {
        _item.setCode(_cursor.getInt(_cursorIndexOfCode));
      }
      if (_cursorIndexOfPrice != -1 && !_cursor.isNull(_cursorIndexOfPrice)) {
        // price is read as text: SQLite converts the REAL, so 12.5 becomes "12.5".
        _item.setPrice(_cursor.getString(_cursorIndexOfPrice));
      }
      if (_cursorIndexOfPicture != -1 && !_cursor.isNull(_cursorIndexOfPicture)) {
        _item.setPicture(_cursor.getString(_cursorIndexOfPicture));
      }
      _result.add(_item);
    }
    return _result;
  }

  /**
   * A list query observed on fgoods. inTransaction runs the read in a transaction, as @Transaction
   * asks.
   */
  private Flowable<List<Goods>> goodsListFlowable(final RoomSQLiteQuery _statement, final boolean inTransaction) {
    // The table array makes the Flowable run call() again after each change to fgoods. Because the
    // statement is reused on every emission, it is released only in finalize.
    return RxRoom.createFlowable(db, inTransaction, new String[]{"fgoods"}, new Callable<List<Goods>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Goods> call() throws Exception {
        // setTransactionSuccessful runs before the return, so endTransaction in finally commits.
        // If an exception escapes, it rolls back instead.
        if (inTransaction) db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(db, _statement, false, null);
          try {
            final List<Goods> _result = readGoods(_cursor);
            if (inTransaction) db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          if (inTransaction) db.endTransaction();
        }
      }
    });
  }

  /**
   * One row; with no matching row the Single ends with EmptyResultSetException.
   */
  private Single<Goods> goodsSingle(final RoomSQLiteQuery _statement) {
    return RxRoom.createSingle(new Callable<Goods>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public Goods call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<Goods> _rows = readGoods(_cursor);
          // When several rows match, only the first is kept. For getGoodsByArticul with a repeated
          // gcode, which row comes first is not specified.
          if(_rows.isEmpty()) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _rows.get(0);
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Runs a shared statement in a transaction and gives it back for reuse.
   */
  private Completable executeShared(final SharedSQLiteStatement _shared, final Object... _args) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = _shared.acquire();
        // Arguments bind in order: a String as text, null as NULL, anything else through
        // Number.longValue(). A Double would be truncated, and a non-Number would throw
        // ClassCastException.
        for (int i = 0; i < _args.length; i++) {
          if (_args[i] instanceof String) {
            _stmt.bindString(i + 1, (String) _args[i]);
          } else if (_args[i] == null) {
            _stmt.bindNull(i + 1);
          } else {
            _stmt.bindLong(i + 1, ((Number) _args[i]).longValue());
          }
        }
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
          // Releasing in finally returns the statement to the shared pool even when execution
          // throws.
          _shared.release(_stmt);
        }
        return null;
      }
    });
  }

  /**
   * Deletes the rows whose column is in the ids; the SQL is built at subscription, one "?" per id.
   */
  private Completable deleteIn(final String _sqlStart, final List<Long> idsToDelete) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // With three ids the SQL becomes "delete from fgoods where _id in (?,?,?)". An empty list
        // gives "in ()", which SQLite treats as matching no row.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append(_sqlStart);
        StringUtil.appendPlaceholders(_stringBuilder, idsToDelete.size());
        _stringBuilder.append(")");
        // Compiled on every call, because the number of placeholders changes with the list.
        final SupportSQLiteStatement _stmt = db.compileStatement(_stringBuilder.toString());
        int _argIndex = 1;
        for (Long _item : idsToDelete) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex ++;
        }
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Flowable<List<Goods>> getGoodsSort(final SupportSQLiteQuery query) {
    // copyFrom takes the caller's SQL and bindings. Whatever tables that SQL reads, only changes
    // to fgoods make it run again.
    return goodsListFlowable(RoomSQLiteQuery.copyFrom(query), true);
  }

  @Override
  public Flowable<List<Goods>> searchGoodsByName(final String name) {
    // name is bound as a raw LIKE pattern, so a partial match needs the caller's own % wildcards.
    // Without them, LIKE matches the whole name, ignoring ASCII case.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from fgoods where gname like ?", 1);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    return goodsListFlowable(_statement, true);
  }

  @Override
  public Flowable<List<Goods>> getAllGoodsCode() {
    // Goods sharing a gcode come in unspecified order.
    return goodsListFlowable(RoomSQLiteQuery.acquire("select * from fgoods  order by gcode", 0), true);
  }

  /**
   * Pages are cut from the query with LIMIT/OFFSET; a change to fgoods invalidates the source.
   */
  @Override
  public PagingSource<Integer, Goods> getAllGoodsPaging() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from fgoods  order by gcode", 0);
    // Each page is converted with readGoods. The paging source keeps the statement for all its
    // page loads.
    return new LimitOffsetPagingSource<Goods>(_statement, db, "fgoods") {
      @Override
      protected List<Goods> convertRows(Cursor cursor) {
        return readGoods(cursor);
      }
    };
  }

  /**
   * Emits nothing while no row has the id.
   */
  @Override
  public Flowable<Goods> getGoodsById(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from fgoods where _id = ?", 1);
    _statement.bindLong(1, id);
    // false: this single-row read runs outside a transaction.
    return RxRoom.createFlowable(db, false, new String[]{"fgoods"}, new Callable<Goods>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public Goods call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<Goods> _rows = readGoods(_cursor);
          return _rows.isEmpty() ? null : _rows.get(0);
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Single<Goods> getGoodsByIdSingle(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from fgoods where _id = ?", 1);
    _statement.bindLong(1, id);
    return goodsSingle(_statement);
  }

  @Override
  public Single<Goods> getGoodsByArticul(final int code) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from fgoods where gcode = ?", 1);
    // If several goods share this gcode, goodsSingle keeps only the first.
    _statement.bindLong(1, code);
    return goodsSingle(_statement);
  }

  @Override
  public Flowable<List<Goods>> getAllGoods() {
    return goodsListFlowable(RoomSQLiteQuery.acquire("select * from fgoods", 0), false);
  }

  @Override
  public List<XmlElement> getXmlElements() {
    // The category name comes from a correlated subquery per row. Runs on the caller's thread, and
    // the statement is released after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT gname AS name, (SELECT categoryName FROM category_table WHERE id = fcategory) AS category, _id AS code1, gcode AS code, gbarcode AS barcode, gprice AS price, gpic AS picture FROM fgoods order by gcode", 0);
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      return readXmlElements(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<XmlElement> getXmlElements(final int limit, final int offset) {
    // limit and offset bind as arguments 1 and 2. For example, limit 50 with offset 100 returns
    // rows 101 to 150 in gcode order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT gname AS name, (SELECT categoryName FROM category_table WHERE id = fcategory) AS category, _id AS code1, gcode AS code, gbarcode AS barcode, gprice AS price, gpic AS picture FROM fgoods order by gcode limit ? offset ?", 2);
    _statement.bindLong(1, limit);
    _statement.bindLong(2, offset);
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      return readXmlElements(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * sortFieldDirection is bound twice: once for the ascending and once for the descending key.
   */
  @Override
  public Flowable<List<Goods>> getGoods(final long catId, final String sortFieldDirection) {
    // For "price desc", the first CASE is NULL on every row so the ascending key ties, the second
    // sorts by gprice descending, and gcode breaks ties. A null or unknown string leaves both keys
    // NULL, giving gcode order only.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM fgoods where fcategory = ? order by case ? when 'name asc' then gname when 'code asc' then gcode when 'price asc' then gprice end asc, case ? when 'name desc' then gname when 'code desc' then gcode when 'price desc' then gprice end desc, gcode", 3);
    _statement.bindLong(1, catId);
    for (int _argIndex = 2; _argIndex <= 3; _argIndex ++) {
      if (sortFieldDirection == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, sortFieldDirection);
      }
    }
    return goodsListFlowable(_statement, false);
  }

  @Override
  public int getXmlElementsSize() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select count(_id) from fgoods", 0);
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // count always returns exactly one row. moveToFirst is false only for an empty cursor, which
      // gives 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Completable throwOffSequenceGoods() {
    return executeShared(throwOffSequenceGoodsStatement);
  }

  @Override
  public Completable insertMany(final List<Goods> goods) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        db.beginTransaction();
        try {
          // All rows are inserted in one transaction, so a failure on any row rolls back the whole
          // list.
          insertionAdapter.insert(goods);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Single<Long> insertGood(final Goods goods) {
    return Single.fromCallable(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // Returns the rowid of the inserted or replacing row, which is the newly assigned id
          // when the Goods had id 0.
          final long _result = insertionAdapter.insertAndReturnId(goods);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable insertGoods(final Goods goods) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapter.insert(goods);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Completable updateGood(final Goods good) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        db.beginTransaction();
        try {
          // The count of changed rows is ignored, so an id that no row has updates nothing and
          // raises no error.
          updateAdapter.handle(good);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Completable updateGoodWithPic(final long id, final String pic) {
    // pic, then id, matching the order of "gpic = ? where _id = ?".
    return executeShared(updateGoodWithPicStatement, pic, id);
  }

  @Override
  public Completable deleteAllGoods() {
    // Leaves sqlite_sequence as it is, so new ids keep counting up unless throwOffSequenceGoods
    // also runs.
    return executeShared(deleteAllGoodsStatement);
  }

  @Override
  public Completable deleteSeveralGoods(final List<Long> idsToDelete) {
    return deleteIn("delete from fgoods where _id in (", idsToDelete);
  }

  @Override
  public Completable deleteProductsByCategory(final List<Long> idsToDelete) {
    // Matches fcategory, so this removes every good in the listed categories.
    return deleteIn("delete from fgoods where fcategory in (", idsToDelete);
  }

  /**
   * None of these queries needs a type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
