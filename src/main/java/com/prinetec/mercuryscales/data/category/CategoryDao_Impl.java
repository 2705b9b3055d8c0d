/*
 * Implements CategoryDao on a Room database, reading and writing category_table and the goods
 * table fgoods through RxJava types. Writes are Completables that do nothing until subscribed.
 * Each runs one prepared adapter or statement inside a transaction, so a thrown exception rolls
 * the change back and reaches the subscriber as an error. Reads bind their arguments when the
 * method is called and map cursor columns by name into Category or CategoryAdminCard. Flowables
 * re-run their query whenever a watched table changes, Singles run once per subscription, and the
 * admin list is also offered as a PagingSource. Deleting a table's sqlite_sequence row after
 * emptying it lets SQLite AUTOINCREMENT number new rows from 1 again.
 */
package com.prinetec.mercuryscales.data.category;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.paging.PagingSource;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.prinetec.mercuryscales.view.setting.database.CategoryAdminCard;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class CategoryDao_Impl implements CategoryDao {
  /**
   * The database that every adapter, shared statement, transaction and query in this class runs
   * against. It is passed to each helper in the constructor, so they all share its connection and
   * its invalidation tracker.
   */
  private final RoomDatabase db;

  /**
   * Inserts with INSERT OR REPLACE, so a Category whose id already exists overwrites that row
   * instead of failing on the key.
   */
  private final EntityInsertionAdapter<Category> insertionAdapter;

  /**
   * Updates by primary key with UPDATE OR ABORT: a constraint failure throws and aborts the
   * statement, while a Category whose id matches no row changes nothing and raises no error.
   */
  private final EntityDeletionOrUpdateAdapter<Category> updateAdapter;

  /**
   * Each SharedSQLiteStatement here is compiled once and handed out by acquire(). Every acquire()
   * below is paired with release() in a finally block, so the compiled statement can be reused by
   * the next call.
   */
  private final SharedSQLiteStatement deleteAllCategoriesStatement;

  /**
   * Clears only the category_table entry in sqlite_sequence.
   */
  private final SharedSQLiteStatement throwOffSequenceCategoriesStatement;

  /**
   * Clears only the fgoods entry in sqlite_sequence.
   */
  private final SharedSQLiteStatement throwOffSequenceGoodsStatement;

  /**
   * Clears every entry in sqlite_sequence, category_table and fgoods included, so together it
   * covers both statements above.
   */
  private final SharedSQLiteStatement throwOffSequenceAllStatement;

  /**
   * Empties fgoods without touching category_table.
   */
  private final SharedSQLiteStatement deleteAllGoodsTooStatement;

  public CategoryDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<Category>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets an id of 0 be auto-generated
        return "INSERT OR REPLACE INTO `category_table` (`id`,`categoryName`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Category value) {
        // The id goes into the nullif placeholder. Category(0, "Fruit") gets the next id SQLite
        // assigns, while Category(5, "Fruit") replaces whatever row 5 held.
        stmt.bindLong(1, value.getId());
        // A null name is stored as SQL NULL through bindNull instead of being passed to
        // bindString.
        if (value.getCategoryName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCategoryName());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Category>(__db) {
      @Override
      public String createQuery() {
        // Both the SET id and the WHERE id take the same value, so this adapter can rewrite a
        // row's name but never move a row to a different key.
        return "UPDATE OR ABORT `category_table` SET `id` = ?,`categoryName` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Category value) {
        stmt.bindLong(1, value.getId());
        if (value.getCategoryName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCategoryName());
        }
        // The third placeholder is the WHERE clause key and repeats getId() from the first
        // placeholder.
        stmt.bindLong(3, value.getId());
      }
    };
    // Removes every category row in one statement. Goods rows are cleared separately, through
    // deleteAllGoodsToo.
    this.deleteAllCategoriesStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM category_table";
        return _query;
      }
    };
    // Resets the autoincrement counters kept in sqlite_sequence
    this.throwOffSequenceCategoriesStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The double-quoted "category_table" is read as a string literal only because sqlite_sequence
        // has no column by that name. SQLite falls back to a literal for an unmatched
        // double-quoted word.
        final String _query = "DELETE FROM sqlite_sequence WHERE name=\"category_table\"";
        return _query;
      }
    };
    // The same literal-string reading as above applies here, this time selecting the counter kept
    // for fgoods.
    this.throwOffSequenceGoodsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sqlite_sequence WHERE name=\"fgoods\"";
        return _query;
      }
    };
    // Has no WHERE clause, so the counters of every AUTOINCREMENT table in the database are reset,
    // not only these two.
    this.throwOffSequenceAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sqlite_sequence";
        return _query;
      }
    };
    // Deletes all goods rows. Combined with throwOffSequenceGoods afterwards, new goods ids start
    // again from 1.
    this.deleteAllGoodsTooStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fgoods";
        return _query;
      }
    };
  }

  @Override
  public Completable insertCategory(final Category category) {
    // fromCallable defers the work until subscription, and it runs again on every subscription.
    // The callable returns null because a Completable only signals completion or error.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The transaction makes the insert atomic. If insert throws, setTransactionSuccessful is
        // skipped, endTransaction rolls back, and the exception reaches the subscriber as onError.
        db.beginTransaction();
        try {
          insertionAdapter.insert(category);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Completable insertMany(final List<Category> categories) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        db.beginTransaction();
        try {
          // The whole list is inserted inside one transaction, so a failure on any element leaves
          // none of them stored. An empty list inserts nothing and still completes.
          insertionAdapter.insert(categories);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Completable updateCategory(final Category category) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        db.beginTransaction();
        try {
          // handle returns how many rows were updated, but the count is ignored here. A category
          // that no longer exists therefore completes normally instead of signalling an error.
          updateAdapter.handle(category);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Completable deleteAllCategories() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The statement is acquired before the transaction begins and released in finally after
        // endTransaction. It goes back to the shared slot even when executeUpdateDelete throws.
        final SupportSQLiteStatement _stmt = deleteAllCategoriesStatement.acquire();
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
          deleteAllCategoriesStatement.release(_stmt);
        }
        return null;
      }
    });
  }

  @Override
  public Completable throwOffSequenceCategories() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = throwOffSequenceCategoriesStatement.acquire();
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
          throwOffSequenceCategoriesStatement.release(_stmt);
        }
        return null;
      }
    });
  }

  @Override
  public Completable throwOffSequenceGoods() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = throwOffSequenceGoodsStatement.acquire();
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
          throwOffSequenceGoodsStatement.release(_stmt);
        }
        return null;
      }
    });
  }

  @Override
  public Completable throwOffSequenceAll() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = throwOffSequenceAllStatement.acquire();
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
          throwOffSequenceAllStatement.release(_stmt);
        }
        return null;
      }
    });
  }

  @Override
  public Completable deleteAllGoodsToo() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteAllGoodsTooStatement.acquire();
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
          deleteAllGoodsTooStatement.release(_stmt);
        }
        return null;
      }
    });
  }

  @Override
  public Flowable<Category> getCategoryById(final long id) {
    // The id is bound when the method is called, not at subscription, so every emission of the
    // returned Flowable reflects that one id.
    final String _sql = "SELECT * FROM category_table WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The statement is bound once here and reused on every re-query, so it is released only in
    // finalize, when the callable is collected. The query runs again whenever the category_table
    // changes. With no matching row, call() returns null.
    return RxRoom.createFlowable(db, false, new String[]{"category_table"}, new Callable<Category>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public Category call() throws Exception {
        // Runs the query on the calling thread without a cancellation signal; the cursor is closed
        // in finally even if column lookup throws.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Throws if id or categoryName is absent from the result, for example after a
          // column is renamed.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final Category _result;
          // Only the first row is read. Because id is the table key, at most one row can match
          // anyway.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCategoryName;
            if (_cursor.isNull(_cursorIndexOfCategoryName)) {
              _tmpCategoryName = null;
            } else {
              _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            }
            // A Category is rebuilt from its two columns. A NULL name in the database stays null
            // in the object.
            _result = new Category(_tmpId,_tmpCategoryName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Single<Category> getCategoryByIdSingle(final long id) {
    // Same query and row mapping as getCategoryById, but run once per subscription and without
    // watching category_table for changes.
    final String _sql = "SELECT * FROM category_table WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // createSingle evaluates the callable when subscribed and emits its value, or its exception as
    // onError.
    return RxRoom.createSingle(new Callable<Category>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public Category call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final Category _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCategoryName;
            if (_cursor.isNull(_cursorIndexOfCategoryName)) {
              _tmpCategoryName = null;
            } else {
              _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            }
            _result = new Category(_tmpId,_tmpCategoryName);
          } else {
            _result = null;
          }
          // A missing row is turned into EmptyResultSetException, so the Single fails instead of
          // emitting null. Asking for id 42 when no such row exists ends in onError, with the SQL
          // text in the message.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Flowable<List<Category>> getCategories() {
    // Sorted by name in ascending order with SQLite's default binary collation, so uppercase names
    // come before lowercase ones and NULL names come first.
    final String _sql = "SELECT * FROM category_table ORDER BY category_table.categoryName asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(db, false, new String[]{"category_table"}, new Callable<List<Category>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Category> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          // The list is presized from the row count. An empty table emits an empty list, not null.
          final List<Category> _result = new ArrayList<Category>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Category _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCategoryName;
            if (_cursor.isNull(_cursorIndexOfCategoryName)) {
              _tmpCategoryName = null;
            } else {
              _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            }
            _item = new Category(_tmpId,_tmpCategoryName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Flowable<List<CategoryAdminCard>> getAllCategories() {
    // LEFT JOIN keeps categories that have no goods. count(fgoods.fcategory) counts only matched
    // rows, so such a category reports 0 rather than 1. A category with two goods reports 2. The
    // count is read back as a string, for example "2".
    final String _sql = "SELECT category_table.id AS cat_id, category_table.categoryName AS category_name, count(fgoods.fcategory) AS countEntries FROM category_table LEFT JOIN fgoods ON category_table.id = fgoods.fcategory GROUP BY category_table.id ORDER BY category_table.id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Both category_table and fgoods are watched, so adding or removing goods re-emits the list
    // with fresh counts even when no category changed.
    return RxRoom.createFlowable(db, false, new String[]{"category_table","fgoods"}, new Callable<List<CategoryAdminCard>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<CategoryAdminCard> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are found by the aliases given in the SELECT, cat_id, category_name and
          // countEntries, not by the table column names.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
          final int _cursorIndexOfCountEntries = CursorUtil.getColumnIndexOrThrow(_cursor, "countEntries");
          final List<CategoryAdminCard> _result = new ArrayList<CategoryAdminCard>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CategoryAdminCard _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCategoryName;
            if (_cursor.isNull(_cursorIndexOfCategoryName)) {
              _tmpCategoryName = null;
            } else {
              _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            }
            final String _tmpCountEntries;
            // count() never yields NULL, so in practice every card receives a numeric string here.
            if (_cursor.isNull(_cursorIndexOfCountEntries)) {
              _tmpCountEntries = null;
            } else {
              _tmpCountEntries = _cursor.getString(_cursorIndexOfCountEntries);
            }
            // Each card holds the category id, its name and its goods count. A category with no
            // goods gets "0".
            _item = new CategoryAdminCard(_tmpId,_tmpCategoryName,_tmpCountEntries);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public PagingSource<Integer, CategoryAdminCard> getAllAdminCategoriesPaging() {
    // Same query as getAllCategories. LimitOffsetDataSource cuts pages from it with LIMIT/OFFSET,
    // and ORDER BY id keeps page boundaries stable between loads. The one acquired statement
    // is shared by every data source the factory creates.
    final String _sql = "SELECT category_table.id AS cat_id, category_table.categoryName AS category_name, count(fgoods.fcategory) AS countEntries FROM category_table LEFT JOIN fgoods ON category_table.id = fgoods.fcategory GROUP BY category_table.id ORDER BY category_table.id ASC";
    // The statement has no arguments, so it is acquired once and used by the data source for every
    // page it loads.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Factory is converted with asPagingSourceFactory and invoked right away, so each call of
    // this method returns one new PagingSource backed by one LimitOffsetDataSource.
    return new DataSource.Factory<Integer, CategoryAdminCard>() {
      @Override
      public LimitOffsetDataSource<CategoryAdminCard> create() {
        // Passing category_table and fgoods makes the source invalidate itself when either table
        // changes, so the pager loads a fresh source.
        return new LimitOffsetDataSource<CategoryAdminCard>(db, _statement, false, false, "category_table","fgoods") {
          @Override
          protected List<CategoryAdminCard> convertRows(Cursor cursor) {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "cat_id");
            final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(cursor, "category_name");
            final int _cursorIndexOfCountEntries = CursorUtil.getColumnIndexOrThrow(cursor, "countEntries");
            final List<CategoryAdminCard> _result = new ArrayList<CategoryAdminCard>(cursor.getCount());
            while(cursor.moveToNext()) {
              final CategoryAdminCard _item;
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              final String _tmpCategoryName;
              if (cursor.isNull(_cursorIndexOfCategoryName)) {
                _tmpCategoryName = null;
              } else {
                _tmpCategoryName = cursor.getString(_cursorIndexOfCategoryName);
              }
              final String _tmpCountEntries;
              if (cursor.isNull(_cursorIndexOfCountEntries)) {
                _tmpCountEntries = null;
              } else {
                _tmpCountEntries = cursor.getString(_cursorIndexOfCountEntries);
              }
              _item = new CategoryAdminCard(_tmpId,_tmpCategoryName,_tmpCountEntries);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    }.asPagingSourceFactory().invoke();
  }

  @Override
  public Flowable<List<CategoryAdminCard>> getAllWithCount() {
    // The SQL, the watched tables and the row mapping are identical to getAllCategories, so both
    // Flowables emit equal lists for the same data.
    final String _sql = "SELECT category_table.id AS cat_id, category_table.categoryName AS category_name, count(fgoods.fcategory) AS countEntries FROM category_table LEFT JOIN fgoods ON category_table.id = fgoods.fcategory GROUP BY category_table.id ORDER BY category_table.id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(db, false, new String[]{"category_table","fgoods"}, new Callable<List<CategoryAdminCard>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<CategoryAdminCard> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
          final int _cursorIndexOfCountEntries = CursorUtil.getColumnIndexOrThrow(_cursor, "countEntries");
          final List<CategoryAdminCard> _result = new ArrayList<CategoryAdminCard>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CategoryAdminCard _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCategoryName;
            if (_cursor.isNull(_cursorIndexOfCategoryName)) {
              _tmpCategoryName = null;
            } else {
              _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            }
            final String _tmpCountEntries;
            if (_cursor.isNull(_cursorIndexOfCountEntries)) {
              _tmpCountEntries = null;
            } else {
              _tmpCountEntries = _cursor.getString(_cursorIndexOfCountEntries);
            }
            _item = new CategoryAdminCard(_tmpId,_tmpCategoryName,_tmpCountEntries);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Single<Integer> goodsCountOfCategories(final List<Long> idsCategories) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list gets one placeholder for each id. For the ids [3, 7], the SQL becomes "SELECT
    // count(_id) FROM fgoods WHERE fcategory IN (?,?)".
    _stringBuilder.append("SELECT count(_id) FROM fgoods WHERE fcategory IN (");
    final int _inputSize = idsCategories.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the number of placeholders, because the loop below binds
    // positions 1 through the list size. For an empty list SQLite accepts the empty IN (), matches
    // no row and counts 0.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : idsCategories) {
      // A null id is bound as NULL. A NULL in an IN list never equals any fcategory, so it adds
      // nothing to the count.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The ids are bound when the method is called. Changing the list afterwards does not change
    // what this Single counts.
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // An aggregate count without GROUP BY always returns exactly one row, so the Single
          // emits an integer such as 0 when no goods match.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Single<List<Long>> getExistingIdsByName(final String name) {
    // The match is an exact, case-sensitive comparison under the default collation, so "Fruit"
    // does not match "fruit". A null name binds NULL, and = NULL matches no row.
    final String _sql = "SELECT category_table.id FROM category_table WHERE category_table.categoryName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return RxRoom.createSingle(new Callable<List<Long>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // The list is empty when no category has this name, and it holds several ids when
          // duplicate names exist.
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getLong(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Completable deleteSeveralCategories(final List<Long> idsToDelete) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The SQL is built inside call(), so the list is read when the Completable is subscribed,
        // not when this method is called. Each placeholder matches one id: [3, 7] becomes IN
        // (?,?).
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM category_table WHERE id IN (");
        StringUtil.appendPlaceholders(_stringBuilder, idsToDelete.size());
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // A new statement is compiled on each run instead of using a shared one, because the
        // number of placeholders depends on the list size.
        final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : idsToDelete) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex ++;
        }
        // Only the execution sits inside the transaction. Compiling and binding happen first, so a
        // binding failure never opens a transaction.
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

  /**
   * Builds its SQL the same way as deleteSeveralCategories, but matches fgoods.fcategory. The two
   * methods run in separate transactions.
   */
  @Override
  public Completable deleteGoodsOfCategories(final List<Long> idsToDelete) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Deletes goods whose fcategory is among the ids, using the same placeholder expansion.
        // For an empty list it deletes nothing.
        _stringBuilder.append("DELETE FROM fgoods WHERE fcategory IN (");
        StringUtil.appendPlaceholders(_stringBuilder, idsToDelete.size());
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : idsToDelete) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex ++;
        }
        // The goods delete commits on its own. If the category delete is run afterwards and fails,
        // the removed goods stay removed.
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

  /**
   * Returns an empty list, so this DAO needs no type converters; every column here maps directly
   * to long or String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
