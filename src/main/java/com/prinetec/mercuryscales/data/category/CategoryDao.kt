/*
 * Room queries over category_table and the fgoods product table, returned as RxJava streams or a
 * paging source. The admin listings give one CategoryAdminCard per category, ordered by id, with a
 * product count from a correlated subquery. Each delete touches only its own table, so removing
 * categories and removing their goods are separate calls, and the SQLITE_SEQUENCE queries reset
 * autoincrement counters.
 */
package com.prinetec.mercuryscales.data.category

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.prinetec.mercuryscales.view.setting.database.CategoryAdminCard
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface CategoryDao {
    /**
     * Each row carries the count of products whose fcategory matches it, so a category with no
     * products reports 0.
     */
    @Query("SELECT `category_table`.id AS cat_id, `category_table`.categoryName AS category_name, " +
            "(SELECT COUNT(*) FROM `fgoods` WHERE `fgoods`.fcategory = `category_table`.id) as countEntries " +
            "FROM category_table ORDER BY id ASC")
    fun getAllAdminCategoriesPaging(): PagingSource<Int, CategoryAdminCard>
    /**
     * Same SQL as the paging source, but Room emits the full list again each time the queried
     * tables change.
     */
    @Transaction
    @Query("SELECT `category_table`.id AS cat_id, `category_table`.categoryName AS category_name, " +
            "(SELECT COUNT(*) FROM `fgoods` WHERE `fgoods`.fcategory = `category_table`.id) as countEntries " +
            "FROM category_table ORDER BY id ASC")
    fun getAllWithCount(): Flowable<List<CategoryAdminCard>>

    @Transaction
    @Query("SELECT `category_table`.id AS cat_id, `category_table`.categoryName AS category_name, " +
            "(SELECT COUNT(*) FROM `fgoods` WHERE `fgoods`.fcategory = `category_table`.id) as countEntries " +
            "FROM category_table ORDER BY id ASC")
    fun getAllCategories(): Flowable<List<CategoryAdminCard>>

    /**
     * If no row has this id, the Flowable emits nothing rather than failing.
     */
    @Query("SELECT * FROM category_table WHERE id = :id")
    fun getCategoryById(id: Long): Flowable<Category>

    /**
     * Fails with Room's EmptyResultSetException when no row has this id.
     */
    @Query("SELECT * FROM category_table WHERE id = :id")
    fun getCategoryByIdSingle(id: Long): Single<Category>


    @Transaction
    @Query("SELECT `category_table`.id, `category_table`.categoryName FROM category_table ORDER BY id ASC")
    fun getCategories(): Flowable<List<Category>>

    /**
     * IGNORE skips a row whose id already exists and still completes normally.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertCategory(category: Category): Completable

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMany(categories: List<Category>): Completable

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun updateCategory(category: Category): Completable

    @Query("DELETE FROM category_table")
    fun deleteAllCategories(): Completable

    /**
     * Room binds one parameter per list element; an empty list deletes nothing.
     */
    @Query("DELETE FROM category_table WHERE id IN (:idsToDelete)")
    fun deleteSeveralCategories(idsToDelete: List<Long>): Completable

    /**
     * Adds up the goods of all given categories into a single count.
     */
    @Query("SELECT COUNT(*) FROM fgoods WHERE fcategory IN (:idsCategories)")
    fun goodsCountOfCategories(idsCategories: List<Long>): Single<Int>

    /**
     * Empty when no category has this exact name; may hold several ids, since categoryName has no
     * unique index.
     */
    @Query("SELECT id FROM category_table WHERE categoryName = :name")
    fun getExistingIdsByName(name: String): Single<List<Long>>

    /**
     * Products are matched by fcategory, the same column the count queries use.
     */
    @Query("DELETE FROM fgoods WHERE fcategory IN (:idsToDelete)")
    fun deleteGoodsOfCategories(idsToDelete: List<Long>): Completable
    @Query("DELETE FROM fgoods")
    fun deleteAllGoodsToo(): Completable

    /**
     * Without its sequence row, SQLite numbers the next insert from the current highest id plus
     * one, or 1 on an empty table.
     */
    @Query("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'category_table'")
    fun throwOffSequenceCategories(): Completable

    @Query("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'fgoods'")
    fun throwOffSequenceGoods(): Completable

    @Query("DELETE FROM SQLITE_SEQUENCE")
    fun throwOffSequenceAll(): Completable
}
