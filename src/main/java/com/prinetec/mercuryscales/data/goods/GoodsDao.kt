/*
 * Declares Room queries over the fgoods table for reading, sorting, paging, exporting, inserting,
 * updating and deleting goods. Flowable results re-emit whenever the observed table changes.
 * Single results emit one value, and Completable results only signal completion or error. The
 * XML-export queries are plain blocking calls, so they must run off the main thread.
 */
package com.prinetec.mercuryscales.data.goods

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery

import com.prinetec.mercuryscales.model.converter.XmlElement

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface GoodsDao {

    /**
     * observedEntities ties the raw query to fgoods, so the Flowable re-emits after any change to
     * that table, whatever SQL the caller passes.
     */
    @Transaction
    @RawQuery(observedEntities = [Goods::class])
    fun getGoodsSort(query: SupportSQLiteQuery): Flowable<List<Goods>>

    /**
     * No wildcards are added here. A name without % or _ therefore matches like an equality test,
     * which SQLite's LIKE makes case-insensitive for ASCII letters.
     */
    @Transaction
    @Query("select * from fgoods where gname like :name")
    fun searchGoodsByName(name: String): Flowable<List<Goods>>

    @Transaction
    @Query("select * from fgoods  order by gcode")
    fun getAllGoodsCode(): Flowable<List<Goods>>

    @Transaction
    @Query("select * from fgoods  order by gcode")
    fun getAllGoodsPaging(): PagingSource<Int, Goods>

    @Query("select * from fgoods where _id = :id")
    fun getGoodsById(id: Long): Flowable<Goods>

    @Query("select * from fgoods where _id = :id")
    fun getGoodsByIdSingle(id: Long): Single<Goods>

    /**
     * If no row has this gcode, the Single fails with an error instead of emitting a value.
     */
    @Query("select * from fgoods where gcode = :code")
    fun getGoodsByArticul(code: Int): Single<Goods>

    @Query("select * from fgoods")
    fun getAllGoods(): Flowable<List<Goods>>

    /**
     * The subquery looks up each row's category name from category_table by fcategory. The AS
     * aliases name the columns that Room maps into XmlElement.
     */
    @Query("SELECT gname AS name, (SELECT categoryName FROM category_table WHERE id = fcategory) AS category, _id AS code1, gcode AS code, gbarcode AS barcode, gprice AS price, gpic AS picture FROM fgoods order by gcode")
    fun getXmlElements(): List<XmlElement>

    /**
     * This variant pages the same export in gcode order. For example, limit 50 with offset 100
     * returns rows 101 to 150.
     */
    @Query("SELECT gname AS name, (SELECT categoryName FROM category_table WHERE id = fcategory) AS category, _id AS code1, gcode AS code, gbarcode AS barcode, gprice AS price, gpic AS picture FROM fgoods order by gcode limit :limit offset :offset")
    fun getXmlElements(limit: Int, offset : Int = 0): List<XmlElement>

    /**
     * sortFieldDirection is a field and a direction: "name", "code" or "price", then "asc" or
     * "desc", e.g. "name asc". Any other value, and ties, keep gcode order.
     */
    @Query("SELECT * FROM fgoods where fcategory = :catId order by case :sortFieldDirection when 'name asc' then gname when 'code asc' then gcode when 'price asc' then gprice end asc, case :sortFieldDirection when 'name desc' then gname when 'code desc' then gcode when 'price desc' then gprice end desc, gcode")
    fun getGoods(catId: Long, sortFieldDirection: String): Flowable<List<Goods>>

    @Query("select count(_id) from fgoods")
    fun getXmlElementsSize(): Int

    // Resets the autoincrement counter of the goods table
    @Query("delete from sqlite_sequence where name = 'fgoods'")
    fun throwOffSequenceGoods(): Completable

    /**
     * With REPLACE, an incoming row whose _id already exists deletes the stored row and inserts
     * the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMany(goods: List<Goods>): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGood(goods: Goods): Single<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGoods(goods: Goods): Completable

    @Update
    fun updateGood(good: Goods): Completable

    @Query("update fgoods set gpic = :pic where _id = :id")
    fun updateGoodWithPic(id: Long, pic: String): Completable

    @Query("delete from fgoods")
    fun deleteAllGoods(): Completable

    /**
     * The list is expanded into the IN clause, so an empty list deletes nothing.
     */
    @Query("delete from fgoods where _id in (:idsToDelete)")
    fun deleteSeveralGoods(idsToDelete: List<Long>): Completable

    @Query("delete from fgoods where fcategory in (:idsToDelete)")
    fun deleteProductsByCategory(idsToDelete: List<Long>): Completable

}
