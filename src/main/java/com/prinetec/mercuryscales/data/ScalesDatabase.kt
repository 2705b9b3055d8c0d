/*
 * Defines the Room database for categories, goods and counting presets, stored as Scales.db, and
 * hands out one process-wide instance together with its DAOs. getInstance uses double-checked
 * locking so concurrent first calls build the database only once. Converters supplies the type
 * conversions for entity fields.
 */
package com.prinetec.mercuryscales.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.category.CategoryDao
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.data.goods.GoodsDao
import com.prinetec.mercuryscales.data.other.CountingPreset
import com.prinetec.mercuryscales.data.other.CountingPresetDao

import io.reactivex.Single

@Database(entities = arrayOf(
        //Tables
        Category::class,
        Goods::class,
        CountingPreset::class
), version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class ScalesDatabase : RoomDatabase() {

    abstract fun categoryDao(): CategoryDao
    abstract fun goodsDao(): GoodsDao
    abstract fun countingPresetsDao(): CountingPresetDao

    companion object {

        /**
         * Volatile makes the write inside the lock visible to threads that read INSTANCE without
         * taking the lock.
         */
        @Volatile private var INSTANCE: ScalesDatabase? = null

        fun getInstance(context: Context): ScalesDatabase =
                INSTANCE ?: synchronized(this) {
                    INSTANCE
                            ?: buildDatabase(context).also { INSTANCE = it }
                }

        /**
         * Building from the application context keeps the long-lived singleton from holding an
         * Activity.
         */
        private fun buildDatabase(context: Context) = Room.databaseBuilder(
                context.applicationContext,
                ScalesDatabase::class.java, "Scales.db"
        )
                .addCallback(object : RoomDatabase.Callback() {
                    // Runs only when Scales.db is first created, and adds nothing beyond what the
                    // base callback does.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                    }

                    private fun saveTestData2(db: SupportSQLiteDatabase, context: Context)
                    =
                            Single.create<Boolean> {
                                subscriber ->
                                try {
                                    //Saving category data:
                                    for (item in com.prinetec.mercuryscales.utils.Utils().categoryList) {
                                        var tempContentValue = ContentValues()
                                        tempContentValue.put("id", item.id)
                                        tempContentValue.put("categoryName", item.categoryName)
                                        db.insert("category_table", SQLiteDatabase.CONFLICT_REPLACE, tempContentValue)
                                    }
                                    subscriber.onSuccess(true)
                                } catch (e: Exception) {
                                    subscriber.onError(e)
                                }
                            }
                })
                .fallbackToDestructiveMigration()
                .build()
    }
}
