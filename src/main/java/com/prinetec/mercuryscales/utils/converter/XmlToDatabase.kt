/*
 * Imports an XML product list into the local database, replacing all categories and goods. A start
 * method records the source (file path or content Uri), resets the shared lists and counters, and
 * runs scan on a new thread. scan pull-parses the document: each element under the root becomes
 * either a category or a goods row, and any embedded picture is written as a PNG. Only after the
 * whole document parses does loadDataToBase wipe and refill the tables and report success through
 * callbacks. The instance keeps one run's state in its fields, so a start method must come before
 * scan and imagesFile is set there.
 */
package com.prinetec.mercuryscales.utils.converter

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.util.Xml
import android.view.InflateException
import com.prinetec.mercuryscales.data.ScalesDatabase
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.category.CategoryDao
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.data.goods.GoodsDao
import com.prinetec.mercuryscales.utils.Utils
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Date
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class XmlToDatabase {

    /**
     * Folder that receives the PNG files written by createPic; lateinit, so it is only usable
     * after a start method has set it.
     */
    lateinit var imagesFile: File
    var path: String = ""
    var categoryList: ArrayList<Category> = ArrayList()
    var goodsList: ArrayList<Goods> = ArrayList()
    var callbacks: Callbacks? = null
    /**
     * Next id handed to a goods row and used as its picture file name.
     */
    var goodId: Long = 1
    /**
     * Counts every element handled, categories and goods alike, and only appears in error
     * messages.
     */
    var elementIndex: Int = 0
    var uri: Uri? = null
    /**
     * Chooses whether scan reads uri through the content resolver or path through a
     * FileInputStream.
     */
    var isLoadFromContentUri: Boolean = false

    interface Callbacks {
        fun onSuccess()
        fun onFail(message: String)
    }

    fun startParserXmlToDatabaseURI(file_path: Uri,
                                 ctx: Context){
        isLoadFromContentUri = true
        uri = file_path
        imagesFile = File(ctx.filesDir, "images")
        val db = ScalesDatabase.getInstance(ctx)
        val goodsDao = db.goodsDao()
        val disposable = CompositeDisposable()
        Log.e("load", "::::STARTING::::")
        // State is reset before parsing so a second run on the same instance starts from empty
        // lists and ids from 1.
        goodId = 1
        elementIndex = 0
        categoryList.clear()
        goodsList.clear()
        // scan and the callbacks it fires during parsing run on the new thread; the subscriber
        // lambdas below only log.
        disposable.add(scan(ctx).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            Log.e("load", "::::UPDATE_COMPLETE::::")

        }, {

            it.printStackTrace()
            Log.e("load", "::::UPDATE_THROWABLE::::")
        }))

    }

    fun startParserXmlToDatabase(file_path: String,
                                 img: File,
                                 ctx: Context) {
        isLoadFromContentUri = false
        path = file_path
        imagesFile = img
        val db = ScalesDatabase.getInstance(ctx)
        val goodsDao = db.goodsDao()
        val disposable = CompositeDisposable()
        Log.e("load", "::::STARTING::::")
        goodId = 1
        elementIndex = 0
        categoryList.clear()
        goodsList.clear()
        disposable.add(scan(ctx).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            Log.e("load", "::::UPDATE_COMPLETE::::")

        }, {

            it.printStackTrace()
            Log.e("load", "::::UPDATE_THROWABLE::::")
        }))
    }

    /**
     * A parse failure calls onFail and errors the Single before flatMapCompletable, so the
     * database is left untouched; only a fully parsed document reaches loadDataToBase.
     */
    private fun scan(ctx: Context): Completable {
        return Single.create<ScalesDatabase>{ cb ->
            println("::::INSIDE:::: $path")
            val factory = XmlPullParserFactory.newInstance()
            val db = ScalesDatabase.getInstance(ctx)
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            var input: InputStream? = null
            try {
                if(isLoadFromContentUri) {
                    // A null uri makes the !! throw inside the try, so it is reported through the
                    // else branch like other failures.
                    input = ctx.contentResolver.openInputStream(uri!!)
                    parser.setInput(input,null)
                } else {
                    val initialFile = File(path)
                    val targetStream = FileInputStream(initialFile)
                    input = targetStream
                    parser.setInput(targetStream, null)
                }
                scanDocument(parser)
                cb.onSuccess(db)
            } catch (ex: Exception) {
                println(":::scan ERROR >${ex::class.simpleName}<")
                ex.printStackTrace()

                // Each failure reaches callbacks once with a message chosen by exception type; a
                // missing root tag (InflateException) falls to the else branch and passes its own
                // message.
                when (ex) {
                    is XmlPullParserException-> {
                        callbacks?.onFail("XML parsing ERROR: XML Pull Parser related faults")
                    }
                    is IllegalStateException -> {
                        callbacks?.onFail(ex.message
                                ?: "XML parsing ERROR: Inappropriate file structure")
                    }
                    is NumberFormatException -> {
                        callbacks?.onFail("XML parsing ERROR: NumberFormatException")
                    }
                    else -> {
                        callbacks?.onFail(ex.message ?: "XML parsing ERROR. Other exception")
                    }
                }
                cb.onError(ex)
            }finally {
                // Closes whichever stream was opened, on success or failure.
                input?.close()
                println("::::FINALLY::::")
            }
        }.flatMapCompletable { db ->
            Log.e("load", "::::::::::::::::: Loading to Database >${categoryList.size}< categories and >${goodsList.size}< goods")

            loadDataToBase(db.categoryDao(), db.goodsDao(), ctx)
        }

    }

    @Throws(XmlPullParserException::class, IOException::class, IllegalStateException::class,
            NumberFormatException::class, Exception::class)
    private fun scanDocument(parser: XmlPullParser) {
        // The AttributeSet is a live view of the parser, so reading it later gives the attributes
        // of whatever tag the parser is on at that moment.
        val attrs = Xml.asAttributeSet(parser)
        var events = parser.next()
        while (events != XmlPullParser.START_TAG && events != XmlPullParser.END_DOCUMENT) events = parser.next()

        // An empty document or one with no elements fails here; otherwise the parser sits on the
        // root tag.
        if (events != XmlPullParser.START_TAG) throw InflateException(parser.positionDescription + ": No start tag found!")
        scanProducts(parser, attrs)
    }

    @Throws(IllegalStateException::class, NumberFormatException::class, Exception::class)
    private fun scanProducts(parser: XmlPullParser, attrs: AttributeSet) {
        // Depth of the root; reaching its end tag (or the document end) stops the loop.
        val depth = parser.depth
        while (true) {
            var event = parser.next()
            if ((event == XmlPullParser.END_TAG && parser.depth <= depth) || event == XmlPullParser.END_DOCUMENT) break
            // Every start tag below the root, at any nesting level, is handed to domToProduct
            // while the parser is on it.
            if (event != XmlPullParser.START_TAG) continue
            domToProduct(attrs)
        }
    }

    @Throws(IllegalStateException::class, NumberFormatException::class, Exception::class)
    private fun domToProduct(attrs: AttributeSet) {

        // Attributes are looked up with an empty namespace; a missing code ends the whole import
        // with IllegalStateException.
        val code = attrs.getAttributeValue("", "code")?.trim()
                ?: throw IllegalStateException("XML parsing ERROR: Inappropriate file structure: " +
                        "some field was not found (field: code, element index: $elementIndex)")
        // An empty code marks a category-only row, which gets the next id in the same size+1
        // sequence used by toCategoryId.
        if(code == "") {
            val cName = attrs.getAttributeValue("", "category")
                    ?: throw IllegalStateException("XML parsing ERROR: Inappropriate file structure: " +
                            "some field was not found (field: category, element index: $elementIndex)")
            val cId = categoryList.size + 1L
            categoryList.add(Category(cId, cName))
            println("found: empty category >$cName<")

        } else {
            val cName = attrs.getAttributeValue("", "category")
                    ?: throw IllegalStateException("XML parsing ERROR: Inappropriate file structure: " +
                            "some field was not found (field: category, element index: $elementIndex)")
            // Goods name their category by text; the first category with that name is reused or a
            // new one is added.
            val cId = toCategoryId(cName)

            val name = attrs.getAttributeValue("", "name")?.trim()
                    ?: throw IllegalStateException("XML parsing ERROR: Inappropriate file structure: " +
                            "some field was not found (field: name, element index: $elementIndex)")

            // A comma decimal is accepted, e.g. "12,50" becomes 12.5; text that does not parse
            // becomes 0.0, which still passes the price check below.
            val price = attrs.getAttributeValue("", "price")?.toDoubleXML()
                    ?: throw IllegalStateException("XML parsing ERROR: Inappropriate file structure: " +
                            "some field was not found (field: price, element index: $elementIndex)")

            val pic = attrs.getAttributeValue("", "picture")
                    ?: throw IllegalStateException("XML parsing ERROR: Inappropriate file structure: " +
                            "some field was not found (field: picture, element index: $elementIndex)")

            val ct = Date()
            val time = ct.time / 1000

            // An empty made_date means now in epoch seconds; non-numeric text throws
            // NumberFormatException, caught in scan.
            val madeDate = attrs.getAttributeValue("", "made_date")?.let {
                if (it == "")
                    time
                else it.toLong()
            } ?: throw IllegalStateException("XML parsing ERROR: Inappropriate file structure: " +
                    "some field was not found (field: made_date, element index ${elementIndex})")

            // -1 means no shelf life. Example: made_date 1000000 and shelf_life 2 give validDate
            // 1000000 + 2*86400 = 1172800.
            val shelfLife = attrs.getAttributeValue("", "shelf_life")?.let {
                if (it == "" || it == "-1")
                    -1
                else it.toInt()
            } ?: throw IllegalStateException("XML parsing ERROR: Inappropriate file structure: " +
                    "some field was not found (field: shelf_life, element index ${elementIndex})")

            // shelf life is given in days, dates are in seconds
            val validDate = if (shelfLife == -1) -1L else madeDate + (shelfLife * 24 * 3600)

            if (shelfLife != -1) {
                Log.e("DATE_DATE", "madeDate: $madeDate, shelfLife: $shelfLife ====> validDate: $validDate")
            }

            // A code that is not an integer is logged and stored as 1 instead of failing the
            // import.
            val id = try {
                Integer.parseInt(code)
            } catch (e: Exception) {
                e.printStackTrace()
                1
            }

            if (price >= 0.0) {
                // Runs before goodId++, so the PNG name matches the one stored in this row.
                createPic(pic)
                val good = Goods(goodId, name, cId,
                        if (pic.isNotEmpty()) "${goodId}.png" else "",
                        460841298774L, id, price, madeDate, validDate)
                goodsList.add(good)
            } else {
                throw Exception("XML parsing ERROR: code zero or negative price")
            }
            // Only goods advance goodId, so goods get ids 1..n in document order, starting again
            // from 1 (with empty lists) on each start call.
            goodId++
            println("found: good >$name< in category >$cName<")
        }
        elementIndex++
    }

    private fun createPic(picture: String) {
        if(picture.isNotEmpty()) {
            try {
                // Decoding or save errors are swallowed, so a bad picture never stops the import.
                val decodedString: ByteArray = Base64.decode(picture, Base64.DEFAULT)
                val decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                Utils.saveBitmapFileToAppImages(decodedBitmap, File(imagesFile, "$goodId.png"))
            } catch (ex: Exception) {
            }
        }
    }

    private fun loadDataToBase(catDao: CategoryDao, goodsDao: GoodsDao, ctx: Context): Completable {

        // The steps run in this order only when subscribed; categories and goods are cleared
        // first, then refilled from copies of the lists, then success is reported.
        return   catDao.deleteAllCategories()
                .andThen(goodsDao.deleteAllGoods())
                .andThen(catDao.insertMany(categoryList.toList()))
                .andThen(goodsDao.insertMany(goodsList.toList()))
                .andThen(saySuccess())
    }

    /**
     * Deletes each entry directly inside the images directory, then completes even if some deletes
     * fail.
     */
    private fun deleteAllPics(ctx: Context) = Completable.create { emitter ->
        val path = Utils.imagesPath(ctx)
        val dir = File(path)
        if(dir.exists()) {
            dir.list()?.forEach {
                File(dir, it).delete()
            }
        }
        emitter.onComplete()
    }

    private fun saySuccess() = Completable.create { subscriber ->
        callbacks?.onSuccess()
        subscriber.onComplete()
    }

    private fun String.toLongXML() : Long {
        return try {
            // Takes the first run of 2 to 20 digits, e.g. "id-0042x" gives 42; no such run, such
            // as "7", makes the !! throw and returns 0.
            Regex("([0-9]{2,20})").find(this)!!.groupValues[1].toLong()
        } catch (ex: Exception) {
            0
        }
    }

    private fun String.toDoubleXML() : Double {
        return try {
            this.trim().replace(",", ".").toDouble()
        } catch (ex: Exception) {
            0.0
        }
    }


    /**
     * Linear search by exact name; e.g. with two categories present an unknown name gets id 3.
     */
    private fun toCategoryId(name: String): Long {
        categoryList.forEach {
            if (it.categoryName == name)
                return it.id
        }
        val id = categoryList.size + 1L
        categoryList.add(Category(id, name))
        return id
    }
}
