/*
 * Builds the SQLite layer behind ScalesDatabase at schema version 1. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates, drops and validates the three tables, then hands that
 * callback to the open-helper factory from DatabaseConfiguration. onOpen stores the open
 * connection in mDatabase and starts the invalidation tracker. The tracker watches the same three
 * table names that clearAllTables empties. Each DAO getter builds its implementation lazily, once,
 * and every DAO shares this database instance.
 */
package com.prinetec.mercuryscales.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.prinetec.mercuryscales.data.category.CategoryDao;
import com.prinetec.mercuryscales.data.category.CategoryDao_Impl;
import com.prinetec.mercuryscales.data.goods.GoodsDao;
import com.prinetec.mercuryscales.data.goods.GoodsDao_Impl;
import com.prinetec.mercuryscales.data.other.CountingPresetDao;
import com.prinetec.mercuryscales.data.other.CountingPresetDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database Room.databaseBuilder finds by name: the three entity tables of ScalesDatabase
 * (category_table, fgoods, counting_preset), its open helper and invalidation tracker, and the
 * DAOs, each made once.
 */
@SuppressWarnings("unchecked")
public final class ScalesDatabase_Impl extends ScalesDatabase {
  /**
   * Volatile, so a DAO assigned inside the synchronized block is seen fully by threads that read
   * the field outside the lock.
   */
  private volatile CategoryDao _categoryDao;

  private volatile GoodsDao _goodsDao;

  private volatile CountingPresetDao _countingPresetDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) sets the schema version the helper compares with the file's. The two strings
    // passed after the delegate are the schema identity the helper stores and checks on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets the statement run without error on a file that already has the table.
        // Every column is NOT NULL, matching the notNull flag of true in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `category_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `categoryName` TEXT NOT NULL)");
        // fcategory has no foreign key. A category is matched to it only by value, in the export
        // query of GoodsDao_Impl.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `fgoods` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `gname` TEXT NOT NULL, `fcategory` INTEGER NOT NULL, `gpic` TEXT NOT NULL, `gbarcode` INTEGER NOT NULL, `gcode` INTEGER NOT NULL, `gprice` REAL NOT NULL, `gmade` INTEGER NOT NULL, `gvalid` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `counting_preset` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `preset_text` TEXT NOT NULL, `preset_weight` REAL NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // The drop order does not matter, since no table references another.
        _db.execSQL("DROP TABLE IF EXISTS `category_table`");
        _db.execSQL("DROP TABLE IF EXISTS `fgoods`");
        _db.execSQL("DROP TABLE IF EXISTS `counting_preset`");
      }

      // RoomOpenHelper calls the builder's callbacks itself after onCreate and onOpen
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open connection is kept for RoomDatabase's own operations. The tracker is then set
        // up on that same connection; without this step, observers of these tables would not hear
        // of changes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migration steps run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      /**
       * Compares each table in the file with the one the entity describes.
       */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments: name, type affinity, notNull, primary-key position (1 for the id, 0
        // for every other column), and no default value.
        final HashMap<String, TableInfo.Column> _columnsCategoryTable = new HashMap<String, TableInfo.Column>(2);
        _columnsCategoryTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategoryTable.put("categoryName", new TableInfo.Column("categoryName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Validation stops at the first table that differs, so the returned message names only
        // that table.
        final RoomOpenHelper.ValidationResult _resultCategory = validate(_db, "category_table", _columnsCategoryTable);
        if (!_resultCategory.isValid) {
          return _resultCategory;
        }
        final HashMap<String, TableInfo.Column> _columnsFgoods = new HashMap<String, TableInfo.Column>(9);
        _columnsFgoods.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFgoods.put("gname", new TableInfo.Column("gname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFgoods.put("fcategory", new TableInfo.Column("fcategory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFgoods.put("gpic", new TableInfo.Column("gpic", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFgoods.put("gbarcode", new TableInfo.Column("gbarcode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFgoods.put("gcode", new TableInfo.Column("gcode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFgoods.put("gprice", new TableInfo.Column("gprice", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFgoods.put("gmade", new TableInfo.Column("gmade", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFgoods.put("gvalid", new TableInfo.Column("gvalid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _resultGoods = validate(_db, "fgoods", _columnsFgoods);
        if (!_resultGoods.isValid) {
          return _resultGoods;
        }
        final HashMap<String, TableInfo.Column> _columnsCountingPreset = new HashMap<String, TableInfo.Column>(3);
        _columnsCountingPreset.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCountingPreset.put("preset_text", new TableInfo.Column("preset_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCountingPreset.put("preset_weight", new TableInfo.Column("preset_weight", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The last table's result is returned as it is, valid or not.
        return validate(_db, "counting_preset", _columnsCountingPreset);
      }

      // Expects no foreign keys and no indices. The existing table is read from the file with
      // TableInfo.read.
      private RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase _db, String _table, HashMap<String, TableInfo.Column> _columns) {
        final TableInfo _expected = new TableInfo(_table, _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(_db, _table);
        // TableInfo equality covers columns, foreign keys and indices, so an extra column or index
        // in the file makes the check fail.
        if (!_expected.equals(_existing)) {
          // The message gives the table name, then the expected and found descriptions.
          return new RoomOpenHelper.ValidationResult(false, _table + "(" + _table + ").\n"
                  + " Expected:\n" + _expected + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "36c722a10e5f09dbdae0b0973f20dec5", "36c722a10e5f09dbdae0b0973f20dec5");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory supplied through the builder decides which SQLite open helper is used.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "category_table","fgoods","counting_preset");
  }

  @Override
  public void clearAllTables() {
    // false says no table declares foreign keys, so no foreign-key handling is needed while
    // clearing.
    performClear(false, "category_table", "fgoods", "counting_preset");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the converter classes it needs. Room checks these against the converters
    // given to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CategoryDao.class, CategoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoodsDao.class, GoodsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CountingPresetDao.class, CountingPresetDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public CategoryDao categoryDao() {
    // Fast path with no lock once the DAO exists.
    if (_categoryDao != null) {
      return _categoryDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing here build only one instance.
        if(_categoryDao == null) {
          _categoryDao = new CategoryDao_Impl(this);
        }
        return _categoryDao;
      }
    }
  }

  @Override
  public GoodsDao goodsDao() {
    // Same lazy, locked construction as categoryDao.
    if (_goodsDao != null) {
      return _goodsDao;
    } else {
      synchronized(this) {
        if(_goodsDao == null) {
          _goodsDao = new GoodsDao_Impl(this);
        }
        return _goodsDao;
      }
    }
  }

  @Override
  public CountingPresetDao countingPresetsDao() {
    // Same lazy, locked construction as categoryDao.
    if (_countingPresetDao != null) {
      return _countingPresetDao;
    } else {
      synchronized(this) {
        if(_countingPresetDao == null) {
          _countingPresetDao = new CountingPresetDao_Impl(this);
        }
        return _countingPresetDao;
      }
    }
  }
}
