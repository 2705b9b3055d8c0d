/*
 * Robolectric tests that drive the Room DAOs for categories, goods and counting presets, and the
 * XML importer, against a database that is wiped and refilled before each test. fill() clears
 * every table, then inserts two categories and two goods, so each test starts from the same known
 * rows. Writes go through the io-subscribed run() and get() helpers, while Flowable queries are
 * read with blockingFirst(). The importer test waits on its callbacks through a queue, because
 * they report from another thread.
 */
package com.prinetec.mercuryscales.data

import android.net.Uri
import androidx.room.EmptyResultSetException
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.data.other.CountingPreset
import com.prinetec.mercuryscales.provideCategory
import com.prinetec.mercuryscales.provideDatabase
import com.prinetec.mercuryscales.provideGoods
import com.prinetec.mercuryscales.providePreset
import com.prinetec.mercuryscales.utils.converter.XmlToDatabase
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Room refuses the main thread, so every call is subscribed on io (Flowables run on Room's executor).
@RunWith(RobolectricTestRunner::class)
class ScalesDatabaseTest {
    /**
     * Every DAO here and in providePreset comes from this application context.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    private val categories = provideCategory(ctx)
    private val goods = provideGoods(ctx)

    /**
     * blockingAwait returns only when the work has finished, and any error is thrown in the test
     * thread, so the next step sees the rows committed.
     */
    private fun Completable.run() = subscribeOn(Schedulers.io()).blockingAwait()
    /**
     * Like run(), but it hands back the Single's value, such as the row id from insertGood.
     */
    private fun <T : Any> Single<T>.get(): T = subscribeOn(Schedulers.io()).blockingGet()
    /**
     * The rows built here differ only in name, category, code and price; every other column is the
     * same fixed value.
     */
    private fun good(name: String, cat: Long, code: Int, price: Double = 10.0) =
        Goods(0, name, cat, "", 460841298774L, code, price, 1_600_000_000L, -1L)

    /** Two categories: "Fruit" (id 1) with an apple and a pear, "Bread" (id 2) with none. */
    @Before
    fun fill() {
        // The wipe runs before the inserts, so rows left by an earlier test cannot collide with
        // category ids 1 and 2.
        Completable.fromAction { provideDatabase(ctx).clearAllTables() }.run()
        categories.insertMany(listOf(Category(1, "Fruit"), Category(2, "Bread"))).run()
        // Apple costs 79.0 and Pear takes the default price of 10.0; the ordering test relies on
        // these prices.
        goods.insertMany(listOf(good("Apple", 1, 101, 79.0), good("Pear", 1, 102))).run()
    }

    @Test
    fun categoriesCarryTheirGoodsCount() {
        // blockingFirst takes the query's first emission only; later table changes are not
        // awaited.
        val cards = categories.getAllWithCount().blockingFirst()
        // The count is compared as the text "2", so countEntries holds a string here.
        assertEquals(listOf("Fruit" to "2", "Bread" to "0"), cards.map { it.category_name to it.countEntries })
        // 2 is the total over both ids: Fruit's 2 goods plus Bread's 0.
        assertEquals(2, categories.goodsCountOfCategories(listOf(1L, 2L)).get())
    }

    @Test
    fun goodsByCategoryCodeAndName() {
        // Under "name asc", Apple (101) comes before Pear (102).
        assertEquals(listOf(101, 102), goods.getGoods(1, "name asc").blockingFirst().map { it.code })
        // The lookup is by the goods' code, not by the row id.
        assertEquals("Pear", goods.getGoodsByArticul(102).get().name)
        // no wildcards: LIKE is a case-insensitive equality
        assertEquals(listOf("Apple"), goods.searchGoodsByName("apple").blockingFirst().map { it.name })
    }

    @Test
    fun goodsOfACategoryComeInTheRequestedOrder() {
        // Banana gets the lowest code and price (100 and 5.0), so each sort order puts it in a
        // different place.
        goods.insertGood(good("Banana", 1, 100, 5.0)).get()
        val names = { sort: String -> goods.getGoods(1, sort).blockingFirst().map { it.name } }
        assertEquals(listOf("Apple", "Banana", "Pear"), names("name asc"))
        assertEquals(listOf("Pear", "Banana", "Apple"), names("name desc"))
        // By price: Banana 5.0, Pear 10.0, Apple 79.0.
        assertEquals(listOf("Banana", "Pear", "Apple"), names("price asc"))
    }

    @Test
    fun oneImporterTakesEachNewSourceAlone() {
        // Writes a catalog file into the cache directory with one <el> per name, numbering codes
        // from 1.
        fun xml(name: String, category: String, vararg names: String) = File(ctx.cacheDir, name).apply {
            writeText("<catalog>" + names.withIndex().joinToString("") { (i, n) ->
                """<el name="$n" category="$category" code="${i + 1}" made_date="" shelf_life="" price="1" picture=""/>""" } + "</catalog>")
        }
        // Callbacks add to this queue from the importer's thread; poll waits up to 10 s and yields
        // null on timeout, which fails the assertEquals.
        val results = LinkedBlockingQueue<String>()
        val importer = XmlToDatabase().apply { callbacks = object : XmlToDatabase.Callbacks {
            override fun onSuccess() { results.add("ok") }
            override fun onFail(message: String) { results.add(message) }
        } }
        // The first import goes through a file URI, the second through a path with an images
        // directory; both must report "ok".
        importer.startParserXmlToDatabaseURI(Uri.fromFile(xml("a.xml", "Fruit", "Apple", "Pear")), ctx)
        assertEquals("ok", results.poll(10, TimeUnit.SECONDS))
        importer.startParserXmlToDatabase(xml("b.xml", "Stones", "Plum").path, File(ctx.filesDir, "images"), ctx)
        assertEquals("ok", results.poll(10, TimeUnit.SECONDS))
        // Only the second file's goods remain, so neither the first import nor fill()'s rows
        // survive the second import.
        assertEquals(listOf("Plum"), goods.getAllGoodsCode().blockingFirst().map { it.name })
        assertEquals(listOf("Stones"), categories.getCategories().blockingFirst().map { it.categoryName })
    }

    @Test
    fun goodsInsertUpdateDelete() {
        val id = goods.insertGood(good("Plum", 2, 103)).get()
        // A full-row update replaces every column of row id, including price 55.5.
        goods.updateGood(Goods(id, "Plum", 2, "", 1L, 103, 55.5, 1L, -1L)).run()
        // The picture name is set on its own, after the full update.
        goods.updateGoodWithPic(id, "$id.png").run()
        val plum = goods.getGoodsByIdSingle(id).get()
        assertEquals(55.5, plum.price, 0.0)
        assertEquals("$id.png", plum.pic)
        goods.deleteSeveralGoods(listOf(id)).run()
        // After the delete the Single fails; a success is mapped to "" and an error to its class
        // name, so the check compares exception types without throwing.
        val error = goods.getGoodsByIdSingle(id).subscribeOn(Schedulers.io()).map { "" }
            .onErrorReturn { it.javaClass.simpleName }.blockingGet()
        assertEquals(EmptyResultSetException::class.java.simpleName, error)
    }

    @Test
    fun deletingCategoriesTakesTheirGoods() {
        categories.deleteSeveralCategories(listOf(1L)).run()
        // Goods are deleted by their category ids in a separate call from the categories.
        categories.deleteGoodsOfCategories(listOf(1L)).run()
        assertEquals(listOf("Bread"), categories.getCategories().blockingFirst().map { it.categoryName })
        // getXmlElementsSize is a plain call, so it is wrapped in a Single to run on io.
        assertEquals(0, Single.fromCallable { goods.getXmlElementsSize() }.get())
    }

    @Test
    fun exportRowsFollowXmlElementFields() {
        // Each export row carries the category's name, not its id.
        val rows = Single.fromCallable { goods.getXmlElements() }.get()
        assertEquals("Apple", rows[0].name)
        assertEquals("Fruit", rows[0].category)
        assertEquals(101, rows[0].code)
        // price is not a Double here, so it is converted before the comparison.
        assertEquals(79.0, rows[0].price.toDouble(), 0.0)
        // With arguments (1, 1) only the second row, Pear, is returned.
        assertEquals(listOf("Pear"), Single.fromCallable { goods.getXmlElements(1, 1) }.get().map { it.name })
    }

    @Test
    fun presetsAreSavedListedAndRemoved() {
        val presets = providePreset(ctx)
        // insert returns the new id as a Long, while removeAt takes an Int.
        val id = presets.insert(CountingPreset(name = "Nails", weight = 0.25)).get()
        assertEquals(listOf("Nails" to 0.25), presets.all().blockingFirst().map { it.name to it.weight })
        presets.removeAt(id.toInt()).run()
        assertEquals(0, presets.all().blockingFirst().size)
    }
}
