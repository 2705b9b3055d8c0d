/*
 * Robolectric tests that start the whole app through AppHost and act as the desktop client of its
 * TCP server on port 6969, plus one direct test of SocketSessionReader. Each request opens a new
 * loopback connection, writes one MSP frame, reads until the server closes, and then checks both
 * the reply text and the dialog the tablet shows. start() must come first in each server test,
 * because the server listens only once the app has started. The last test feeds the reader a
 * stream in small pieces, checking how it gathers a split header and handles a stream cut short.
 */
package com.prinetec.mercuryscales.service

import android.widget.GridView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.stubs.AppHost
import com.prinetec.mercuryscales.stubs.Ui.await
import com.prinetec.mercuryscales.stubs.Ui.shownText
import com.prinetec.mercuryscales.stubs.Ui.str
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.setting.checkeditor.EditorViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer

/** The PC program's side of port 6969: a loopback client talking to the SocketServer the app starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class SocketServerTest {
    /**
     * Stops the app that start() launched.
     */
    @After fun tearDown() = AppHost.stop()

    /**
     * The reply to DB_UPDATE and to every UPDATE_DB pack, including a malformed one; whether the
     * import failed shows only on the tablet.
     */
    private val ok = """{"code":"100","message":"Database xml-file has been successfully uploaded!"}"""
    /**
     * The first element's picture; the tests only check that it comes back non-empty.
     */
    private val pic = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGM4ISeHFTEMLQkAkL9BAbKfPiIAAAAASUVORK5CYII="
    /**
     * Three goods in two categories; Груши's price uses a decimal comma, which the download
     * returns as 20.75.
     */
    private val catalogue = """<?xml version="1.0" encoding="UTF-8"?><catalog data="products">""" +
        """<el name="Яблоки" category="Фрукты" code="101" made_date="1700000000" shelf_life="5" price="12.5" picture="$pic">Яблоки</el>""" +
        """<el name="Груши" category="Фрукты" code="102" made_date="" shelf_life="" price="20,75" picture="">Груши</el>""" +
        """<el name="Морковь" category="Овощи" code="201" made_date="" shelf_life="" price="7" picture="">Морковь</el></catalog>"""

    /** The app binds 6969 once, when it starts: another run holding the port is waited out first. */
    private fun start() {
        val end = System.currentTimeMillis() + 120_000
        // The port is probed by binding and closing it, every 200 ms for up to 2 minutes; after
        // that the app is started anyway.
        while (runCatching { ServerSocket(6969).close() }.isFailure && System.currentTimeMillis() < end) Thread.sleep(200)
        AppHost.start(setUp = true)
    }

    /** Sends [raw] and reads the answer up to the server's close. */
    private fun send(raw: ByteArray): String {
        val end = System.currentTimeMillis() + 5000
        var socket: Socket? = null
        // Connecting is retried every 100 ms, because the server may not be listening yet; after 5
        // s the last IOException is thrown.
        while (socket == null) socket = try { Socket("127.0.0.1", 6969) } catch (e: IOException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(100); null
        }
        // readBytes reads to end of stream, so this returns only after the server closes the
        // connection.
        socket!!.use { it.getOutputStream().write(raw); return String(it.getInputStream().readBytes()) }
    }

    /** "MSP", header size, data size (int32 big-endian), JSON header, payload. */
    private fun msp(route: String, payload: String = "", pass: String = "123456", pack: Int = 1, last: Boolean = true,
                    header: String = """{"route":"$route","pack_num":$pack,"last_pack":$last,"pass":"$pass"}"""): String {
        // The sizes count UTF-8 bytes, not characters; each Cyrillic letter takes two bytes.
        val h = header.toByteArray()
        val p = payload.toByteArray()
        // ByteBuffer writes big-endian by default: header size first, then payload size.
        return send("MSP".toByteArray() + ByteBuffer.allocate(8).putInt(h.size).putInt(p.size).array() + h + p)
    }

    /** The tablet shows the route's update dialog, then closes it. */
    private fun dialogShownAndClosed(title: Int) {
        val text = str(title)
        // part = true matches a shown text that only contains the title.
        await(5000) { shownText(text, part = true) }
        await(5000) { !shownText(text, part = true) }
    }

    /** The main screen's category list (its order is the category query's). */
    private fun categories(): List<String> {
        // The names are read in the adapter's order, without sorting.
        val adapter = AppHost.activity.findViewById<GridView>(R.id.gvCategories).adapter
        return (0 until adapter.count).map { (adapter.getItem(it) as Category).categoryName }
    }

    /** The attributes of each <el> of a DB_GET answer. */
    private fun elements(xml: String) = Regex("<el ([^>]*)>").findAll(xml).map { el ->
        Regex("(\\w+)=\"([^\"]*)\"").findAll(el.groupValues[1]).associate { it.groupValues[1] to it.groupValues[2] }
    }.toList()

    @Test
    fun statusPageTellsUptime() {
        start()
        val page = send("GET / HTTP/1.1\r\n\r\n".toByteArray())
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n"))
        // Uptime must be a whole number of seconds from 1 up, with no leading zero, and must end
        // the page.
        assertTrue(page, Regex("status:online<br>uptime:[1-9]\\d* sec$").containsMatchIn(page))
    }

    @Test
    fun labelTemplateOutAndIn() {
        start()
        val settings = Settings.getInstance(AppHost.app)
        // CHECK_GET returns the stored template unchanged.
        assertEquals(settings.checkString, msp("CHECK_GET"))
        dialogShownAndClosed(R.string.popup_title_get_check)

        // Only the first "name" field is replaced, so the rest of the template stays as stored.
        val template = settings.checkString.replaceFirst(Regex("\"name\":\"[^\"]*\""), "\"name\":\"Этикетка ПК\"")
        assertEquals("""{"code":"100","message":"Check has been updated"}""", msp("CHECK_UPDATE", template))
        dialogShownAndClosed(R.string.popup_title_update_check)
        await(5000) { shownText(SocketServer.MESSAGE_CHECK_UPLOAD_SUCCESS, part = true) }
        assertEquals(template, msp("CHECK_GET"))
        // printing reads the stored template; the label page was reloaded from it
        assertEquals("Этикетка ПК", settings.memberCheck.name)
        // The editor's view model also holds the new name, so the label page was reloaded.
        assertEquals("Этикетка ПК", AppHost.activity.obtainViewModel(EditorViewModel::class.java).liveUiCheckObjectEvent.value?.name)
    }

    @Test
    fun emptyCatalogueDownload() {
        start()
        // An empty database still returns a catalog element, holding a text instead of any <el>.
        assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><catalog data=\"products\">База пуста</catalog>", msp("DB_GET"))
        dialogShownAndClosed(R.string.popup_title_get_database)
    }

    @Test
    fun catalogueUploadThenDownload() {
        start()
        assertEquals(ok, msp("DB_UPDATE", catalogue))
        dialogShownAndClosed(R.string.popup_title_update_database)
        await(10_000) { shownText(SocketServer.MESSAGE_DATABASE_UPLOAD_SUCCESS, part = true) }
        // Sorted, because the list's order comes from the category query.
        await(5000) { categories().sorted() == listOf("Овощи", "Фрукты") }

        val els = elements(msp("DB_GET"))
        // Prices are compared as numbers: "20,75" returns as 20.75 and "7" as 7.0.
        assertEquals(listOf("Яблоки Фрукты 101 12.5", "Груши Фрукты 102 20.75", "Морковь Овощи 201 7.0"),
            els.map { "${it["name"]} ${it["category"]} ${it["code"]} ${it["price"]!!.toDouble()}" })
        assertEquals(listOf(true, false, false), els.map { it["picture"]!!.isNotEmpty() })
    }

    @Test
    fun catalogueInPacksAndMalformedOne() {
        start()
        // The split is by characters, and msp measures each part's bytes on its own, so no
        // Cyrillic letter is cut.
        val cut = catalogue.length / 2
        // Pack 1 is marked not last; pack 2 defaults to last, and each pack gets its own ok.
        assertEquals(ok, msp("UPDATE_DB", catalogue.substring(0, cut), last = false))
        assertEquals(ok, msp("UPDATE_DB", catalogue.substring(cut), pack = 2))
        await(10_000) { shownText(SocketServer.MESSAGE_DATABASE_UPLOAD_SUCCESS, part = true) }
        // The two packs are joined into one catalogue of three goods.
        assertEquals(3, elements(msp("DB_GET")).size)

        assertEquals(ok, msp("UPDATE_DB", "<catalog><el code=\"1\""))
        await(10_000) { shownText(SocketServer.MESSAGE_DATABASE_UPLOAD_FAILED, part = true) }
        // The failed upload leaves the earlier categories in place.
        assertEquals(listOf("Овощи", "Фрукты"), categories().sorted())
    }

    @Test
    fun refusalsAnswerWithTheirCodes() {
        start()
        // A wrong password is refused with code 202, and the dialog still opens and closes.
        assertEquals("""{"code":"202","message":"Wrong password"}""", msp("CHECK_GET", pass = "654321"))
        dialogShownAndClosed(R.string.popup_title_get_check)
        assertEquals("""{"code":"202","message":"Empty password"}""", msp("DB_UPDATE", catalogue, pass = ""))
        dialogShownAndClosed(R.string.popup_title_update_database)
        assertEquals("""{"code":"202","message":"Empty password"}""", msp("UPDATE_DB", catalogue, pass = ""))
        dialogShownAndClosed(R.string.popup_title_update_database)
        // The route is reported in upper case, FOO for "foo".
        assertEquals("""{"code":"201","message":"No such route: FOO"}""", msp("foo"))
        // A header that is not valid JSON gives 201 and is quoted back.
        assertEquals("""{"code":"201","message":"Wrong header: {route"}""", msp("", header = "{route"))
        // An empty header gives 301 instead.
        assertEquals("""{"code":"301","message":"Header is null"}""", msp("", header = ""))
        // None of the refused uploads added any category.
        assertEquals(emptyList<String>(), categories())
    }

    /** At most 5 bytes a read, as a socket may hand them out. */
    private fun trickle(b: ByteArray) = object : FilterInputStream(ByteArrayInputStream(b)) {
        // A zero-length request returns 0 without reading; otherwise at most 5 bytes come back, so
        // the 14-byte header takes several reads.
        override fun read(b: ByteArray, off: Int, len: Int) = if (len == 0) 0 else super.read(b, off, minOf(len, 5))
    }

    /** The reader's 14-byte header (tag, payload size, query id, 3 spare bytes), then the payload. */
    private fun session(payload: String) =
        "MSP".toByteArray() + ByteBuffer.allocate(11).putInt(payload.toByteArray().size).putInt(7).array() + payload.toByteArray()

    /**
     * The timeout turns a reader that loops at end of stream into a failure instead of a hang.
     */
    @Test(timeout = 10_000)
    fun sessionReaderGathersASplitHeaderAndStopsAtEndOfStream() {
        val reader = SocketSessionReader(trickle(session("""{"route":"DB_GET"}""")), ByteArrayOutputStream())
        reader.readHeader()
        // The header must be gathered from 5-byte pieces into one string.
        assertEquals("""{"route":"DB_GET"}""", reader.headerString)
        // 20 bytes are 3 for the tag, 11 for the header and 6 of the 18 payload bytes.
        val cut = session("""{"route":"DB_GET"}""").copyOf(20) // the peer closes within the payload
        // The cut stream must end in an IOException, not in a wait for more bytes.
        assertThrows(IOException::class.java) { SocketSessionReader(trickle(cut), ByteArrayOutputStream()).readHeader() }
    }
}
