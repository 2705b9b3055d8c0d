/*
 * Exports every goods record from the database into an XML catalog written straight to a caller's
 * OutputStream. The public method opens a UTF-8 serializer and writes a catalog root. It then
 * writes an empty-marker text, fetches all rows in one query when there are fewer than 100, or
 * pages through them 100 at a time. Each row goes through createElement, and outcomes go to the
 * optional callbacks. The stream is closed in every case, so callers cannot reuse it.
 */
package com.prinetec.mercuryscales.utils.converter

import android.content.Context
import android.util.Xml
import com.prinetec.mercuryscales.data.ScalesDatabase
import com.prinetec.mercuryscales.model.converter.XmlElement
import com.prinetec.mercuryscales.utils.Utils
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.util.Date
import kotlin.math.ceil
import org.xmlpull.v1.XmlSerializer

class DatabaseToXml {

    /**
     * While null, outcomes are only printed; set it before exporting to receive the callback
     * methods.
     */
    var callbacks: Callbacks?=null

    @Throws(IOException::class)
    fun startParseDatabaseToXmlDirectlyInOutputStream(
        context: Context,
        out: OutputStream
    ) {
        // Failures are caught here and reported through onFail instead of being rethrown.
        try {
            val db = ScalesDatabase.getInstance(context).goodsDao()
            val serializer: XmlSerializer = Xml.newSerializer()
            serializer.setOutput(out, "UTF-8")
            serializer.startDocument("UTF-8", true)
            serializer.startTag("", "catalog")
            serializer.attribute("", "data", "products")
            var numberOfXmlElements = db.getXmlElementsSize()
            when {
                numberOfXmlElements < 0 -> {
                    // Thrown inside the try so the matching catch below turns it into onFail.
                    throw IllegalStateException("DATABASE ERROR :: Some went wrong while counting the number of items.")
                }
                numberOfXmlElements == 0 -> {
                    // With no records the root still gets this text node, and onDirectlySuccess
                    // still fires after onEmpty.
                    serializer.text("База пуста")
                    callbacks?.onEmpty("Database is empty")
                }
                numberOfXmlElements < 100 -> {
                    // Below 100 rows a single unpaged query fetches everything.
                    for (product in db.getXmlElements()) // All elements of the database
                        createElement(serializer, context, product)
                }
                else -> {
                    // Paging example: 250 rows gives remaining 50 and n = 2 + 1 = 3, so pages use
                    // limit/offset 100/0, 100/100 and 50/200.
                    val remaining = numberOfXmlElements % 100
                    var x = 0
                    val n = numberOfXmlElements / 100 + if (remaining > 0) 1 else 0
                    for (i in 1..n) {
                        println("write chunk of elements:$x/$numberOfXmlElements;")
                        val limit = if (i == n && remaining > 0) remaining else 100  // Define the number of records how to get
                        val offset = i * 100 - 100
                        for (product in db.getXmlElements(limit, offset))
                            createElement(serializer, context, product)
                        // x only feeds the progress log, so it can exceed the total on a short
                        // last page.
                        x+=100
                    }
                    println("write chunk of elements:$numberOfXmlElements/$numberOfXmlElements. DONE!")
                }
            }
            serializer.endTag("", "catalog")
            serializer.endDocument()
            callbacks?.onDirectlySuccess()
        } catch (e: FileNotFoundException) {
            println("DATABASE ERROR :: FileNotFoundException")
            callbacks?.onFail("DATABASE ERROR :: FileNotFoundException.")
            e.printStackTrace()
        } catch (exception: IllegalStateException) {
            println("DATABASE ERROR :: Some went wrong while counting the number of items.")
            callbacks?.onFail("DATABASE ERROR :: Some went wrong while counting the number of items.")
            exception.printStackTrace()
        } catch (e: Exception) {
            println("Exception occurred on creating Xml")
            callbacks?.onFail("Exception occurred on creating Xml")
            e.printStackTrace()
        } finally {
            out.close()
        }
    }

    @Throws(FileNotFoundException::class, IOException::class)
    private fun createElement(serializer: XmlSerializer, applicationContext: Context, product: XmlElement) {
        serializer.startTag("", "el")
        serializer.attribute("", "name", product.name)
        serializer.attribute("", "category", product.category)
        serializer.attribute("", "code", product.code.toString())
        serializer.attribute("", "articull", product.articull)
        // A blank made_date becomes the current time in whole seconds since the epoch.
        serializer.attribute("", "made_date", if (product.made_date=="") ((Date().time) / 1000).toString() else product.made_date)
        // shelf_life is treated as seconds and rounded up to whole days, e.g. 90000 becomes 2.
        // Text that is not numeric throws NumberFormatException, which the caller's generic catch
        // reports.
        serializer.attribute("", "shelf_life", if (product.shelf_life=="") "" else ceil(product.shelf_life.toDouble() / 86400).toInt().toString())
        serializer.attribute("", "price", product.price)
        serializer.attribute("", "type_price", product.type_price)
        // A null encoding result becomes an empty attribute.
        val picture = Utils.encodeOurPictureToBase64String(applicationContext, product.picture) ?: ""
        serializer.attribute("", "picture", picture)
        // The element text falls back to the category when the name is blank.
        if (product.name == "") serializer.text(product.category) else serializer.text(
            product.name
        )
        serializer.endTag("", "el")
    }

    /**
     * Any caught failure calls onFail in place of onDirectlySuccess; onEmpty is always followed by
     * onDirectlySuccess.
     */
    interface Callbacks {
        @Throws(IOException::class)
        fun onFail(message:String)
        fun onEmpty(message:String)
        fun onDirectlySuccess()
    }
}
