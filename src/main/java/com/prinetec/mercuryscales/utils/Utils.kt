/*
 * Shared helpers for a scales app: date and number formatting, pixel and dp conversion, file
 * storage for images and cache text, and decoding of state bits and display digit bytes exchanged
 * with the scales. Helpers that need no state sit in the companion object; the Utils instance
 * holds only the two date formatters, which are reused on every call. Image paths come from
 * imagesPath, which ends in a slash so file names can be appended directly. The flag getters all
 * read bits through the private getBitSet, which numbers bits from the lowest bit of the first
 * byte.
 */
package com.prinetec.mercuryscales.utils

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.BitSet
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToInt

const val TAG_USB = "USB_SCALES"

/**
 * Maps each decimal digit character to the single byte sent for it by digitStrToBytes; "0" is 10
 * (0x0A) and "9" is 19 (0x13).
 */
val digitsDisplay = mapOf(
    "0" to 0x0A.toByte(),
    "1" to 0x0B.toByte(),
    "2" to 0x0C.toByte(),
    "3" to 0x0D.toByte(),
    "4" to 0x0E.toByte(),
    "5" to 0x0F.toByte(),
    "6" to 0x10.toByte(),
    "7" to 0x11.toByte(),
    "8" to 0x12.toByte(),
    "9" to 0x13.toByte()
)

/**
 * Keys are decimal ASCII codes written as strings: both comma (44) and period (46) map to a
 * period, and codes 48 to 57 map to the digits.
 */
val ascii = mapOf(
    "44" to ".",
    "46" to ".",
    "48" to "0",
    "49" to "1",
    "50" to "2",
    "51" to "3",
    "52" to "4",
    "53" to "5",
    "54" to "6",
    "55" to "7",
    "56" to "8",
    "57" to "9"
)

/**
 * Same as ascii plus code 45, so a minus sign survives when text is built for printing.
 */
val printAscii = mapOf(
    "44" to ".",
    "46" to ".",
    "45" to "-",
    "48" to "0",
    "49" to "1",
    "50" to "2",
    "51" to "3",
    "52" to "4",
    "53" to "5",
    "54" to "6",
    "55" to "7",
    "56" to "8",
    "57" to "9"
)

/**
 * Position in this array fixes the id given by Utils.categoryList: the first name gets id 1.
 */
val categoryNames = arrayOf(
    "Конфеты",
    "Товары с дефектами",
    "Овощи",
    "Фрукты",
    "Кондитерские изделия",
    "Бакалея1"
)

val assetsImagePath = arrayOf(
    "images/1.png",
    "images/2.png",
    "images/3.png",
    "images/4.png",
    "images/5.png",
    "images/6.png",
    "images/7.png",
    "images/8.png",
    "images/9.png",
    "images/10.png",
    "images/11.png"
)

/**
 * Sets text size, a fixed height from resources and, when asked, a fixed width. It then replaces
 * the layout params with wrap-content params whose left and right margins are 8 raw pixels, not
 * dp.
 */
fun Button.applyStyle(context : Context, txtSize: Float = 17f, limitWidth : Boolean = false)
{
    this.textSize = txtSize
    this.height = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_button_height)

    if (limitWidth)
        this.width = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_button_width)

    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    params.setMargins(8,0,8,0)
    this.layoutParams = params
}

class Utils {

    /**
     * Day-first date pattern used for display and for parsing through getAppDateFormat; callers
     * share this one instance.
     */
    private val sdf = SimpleDateFormat("dd.MM.yyyy").apply {
        timeZone = TimeZone.getDefault()
    }

    /**
     * Pattern with hyphens and an underscore and no colons or spaces.
     */
    private val sdf2 = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").apply {
        timeZone = TimeZone.getDefault()
    }

    /**
     * Builds a fresh list on every read, so callers never share or mutate one copy; ids run 1 to 6
     * in categoryNames order.
     */
    val categoryList: List<Category>
        get() = mutableListOf<Category>().apply {
            categoryNames.forEachIndexed { index, cn ->
                this.add(Category((index + 1).toLong(), cn))
            }
        }.toList()

    /**
     * Strips one pair of surrounding double quotes, e.g. "\"abc\"" becomes "abc"; text without
     * both quotes comes back unchanged. The value must not be empty, because index 0 is read
     * first.
     */
    fun quotesless(value: String): String {
        if (value[0] == '"' && value[value.length - 1] == '"') {
            return value.substring(IntRange(1, value.length - 2))
        }
        return value
    }

    /**
     * Whole seconds since the epoch; the milliseconds are truncated by integer division.
     */
    fun getCurrentUnixTime(): Long {
        return System.currentTimeMillis() / 1000
    }

    fun getFormattedDate2(): String {
        return sdf2.format(Date().time)
    }

    fun getAppDateFormat(): SimpleDateFormat {
        return sdf
    }

    /**
     * Takes epoch seconds, the unit used by getCurrentUnixTime and the other formatDate, and
     * multiplies by 1000 for Date.
     */
    fun formatDate(timestamp: Long): String {
        return sdf.format(Date(timestamp * 1000))
    }

    /**
     * Returns epoch seconds for local midnight of the given day. Month is 1-based and converted to
     * Calendar's 0-based month, so (5, 3, y) gives 5 March. All time fields are zeroed so the
     * result does not depend on the time of the call.
     */
    fun formatDate(day: Int, month: Int, year: Int): Long {
        var calendar = Calendar.getInstance().apply {
            timeZone = TimeZone.getDefault()
        }
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month - 1)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar.time.time/1000
    }

    /**
     * A year is leap when its actual day-of-year maximum exceeds 365, i.e. it has 366 days.
     */
    fun isLeapYear(year: Int): Boolean {
        val calendar: Calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        return calendar.getActualMaximum(Calendar.DAY_OF_YEAR) > 365
    }

    /**
     * Both arguments are numeric strings; toInt throws NumberFormatException otherwise. Only
     * February depends on the year, and any month outside 1–12 throws.
     */
    fun getActualMaximumDayOfMonth(year: String, month: String): Int {
        return when (month.toInt()) {
            1 -> 31
            2 -> if (isLeapYear(year.toInt())) 29 else 28
            3 -> 31
            4 -> 30
            5 -> 31
            6 -> 30
            7 -> 31
            8 -> 31
            9 -> 30
            10 -> 31
            11 -> 30
            12 -> 31
            else -> {
                throw IllegalArgumentException("Illegal month $month while Utils().getActualMaximumForMonth()")
            }
        }
    }

    /**
     * Accepts one or two digits only: 3 gives "03", 12 gives "12", while 123 or -1 throw. Values
     * such as 0 or 13 pass unchecked, e.g. 0 gives "00".
     */
    fun getTwoDigitMonthNumberAsString(month: Int): String {
        val mStr = month.toString()
        if (!Regex("^\\d{1,2}$").containsMatchIn(mStr)) {
            throw IllegalArgumentException("Argument \"month\" must be one/two-digit number.")
        }
        return if (Regex("^\\d$").containsMatchIn(mStr)) "0$mStr" else mStr
    }

    fun formatWeight(inWeight: String): String {
        return String.format("%.3f", inWeight.toDouble()).replace(",", ".")
    }

    /**
     * Divides by the screen density, e.g. 100 px at density 2.0 gives 50 dp; pxFromDp is the
     * inverse.
     */
    fun dpFromPx(context: Context, px: Float): Float {
        return px / context.resources.displayMetrics.density
    }

    fun pxFromDp(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * The println calls only trace the path and whether the file exists; the result comes from
     * Drawable.createFromPath on the same path, which returns null when the file cannot be
     * decoded.
     */
    fun getDrawableFromAppImages(context: Context, fileName: String): Drawable? {
        val f = File(imagesPath(context), fileName)
        println("** pic :::::::::::::::::: path ${imagesPath(context)}${fileName} ::::::::::::::::::: ")

        if (f.exists()) {
            println("** pic :::::::::::::::::: file exists!! ::::::::::::::::::: ")
        }
        return Drawable.createFromPath(imagesPath(context) + fileName)
    }

    /**
     * Returns null when the file is absent. Otherwise the array is sized from the file length and
     * filled by one read call; read errors are only printed and the array is still returned.
     */
    fun parseStorageImageToBytes(picName: String, context: Context): ByteArray? {
        val file = File(File(context.filesDir, "images").absolutePath, picName)
        if (file.exists()) {
            val size = file.length().toInt()
            val bytes = ByteArray(size)
            try {
                val buf = BufferedInputStream(FileInputStream(file))
                buf.read(bytes, 0, size)
                buf.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return bytes
        }
        return null
    }

    /**
     * Renders the first bitsCount bits highest-first. For 8 bits a space follows bit 4, so the
     * byte 0x05 gives "0000 0101".
     */
    fun littleEndianIdx0(bytes: ByteArray, bitsCount: Int): String {
        var s = ""
        var i = bitsCount - 1
        getBitSet(bytes, 0, 0, bitsCount)?.let {
            while (i >= 0) {
                s += if (it.get(i)) "1" else "0"
                if (bitsCount == 8 && i == 4)
                    s += " "
                i--
            }
        }
        return s
    }

    companion object {

        val hardImagesDataPath = "/data/data/0/com.prinetec.mercuryscales/files/images/"

        fun imagesDir(context: Context): File {
            return File(imagesPath(context))
        }

        // Scales the bitmap down until both sides fit into 200 px
        fun imageResize(bm: Bitmap): Bitmap {
            // Width is checked first: 400x300 scales by 0.5 to 200x150, and the recursive call
            // then finds both sides within 200 and stops. For 100x500 the height factor 0.4 gives
            // 40x200.
            val width = bm.width
            val height = bm.height
            var ret = bm
            val tw = 200.0 / width.toDouble()

            if (tw < 1.0) {
                ret = Bitmap.createScaledBitmap(bm, (bm.width * tw).roundToInt(), (bm.height * tw).roundToInt(), true)
                ret = imageResize(ret)
            } else {
                val th = 200.0 / height.toDouble()
                if (th < 1.0) {
                    ret = Bitmap.createScaledBitmap(bm, (bm.width * th).roundToInt(), (bm.height * th).roundToInt(), true)
                    ret = imageResize(ret)
                }
            }
            return ret
        }

        /**
         * Always stores the downsized copy as PNG; the quality value does not affect PNG output.
         * IO errors are printed, not thrown.
         */
        fun saveBitmapFileToAppImages(bitmap: Bitmap, file: File) {
            try {
                val mBitmap = imageResize(bitmap)
                FileOutputStream(file).use { stream ->
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Creates the images directory if needed and deletes any file of the same name first, so
         * the result is a fresh file written by the overload above.
         */
        fun saveBitmapFileToAppImages(bitmap: Bitmap, fileName: String, context: Context) {
            var dir = File(imagesPath(context))
            if (!dir.exists()) {
                dir.mkdirs()
            }

            dir = File(imagesDir(context), fileName)
            if (dir.exists()) {
                dir.delete()
            }

            saveBitmapFileToAppImages(bitmap, File(imagesPath(context), fileName))
        }

        fun filesDir(context: Context): File {
            return context.filesDir
        }

        /**
         * Ends with a slash so callers can append a file name by plain concatenation.
         */
        fun imagesPath(context: Context): String {
            return "${filesDir(context).toString()}/images/"
        }

        fun getAscii(inChar: String): String {
            return ascii[inChar] ?: ""
        }

        fun getPrintAscii(inChar: String): String {
            return printAscii[inChar] ?: ""
        }

        /**
         * Each byte becomes two upper-case hex digits separated by spaces, e.g. 0x0A and 0xFF give
         * "0A FF"; negative bytes print as their unsigned value.
         */
        fun bytesToHexString(bytes: ByteArray): String {
            return bytes.joinToString(" ") { String.format("%02X", it) }
        }

        fun bytesToAsciiString(bytes: ByteArray): String {
            var str = ""
            for (i in 0 until bytes.size step 1) {
                str += bytes[i].toChar()
            }
            return str
        }

        /**
         * Holds the last dialog from showOkMessage so a new one or ensureOkDialogDismissed can
         * close it; at most one dialog is tracked at a time.
         */
        private var okDialog: AlertDialog? = null

        fun showOkMessage(ctx: Context, title: String, message: String) {
            ensureOkDialogDismissed()

            // The button is styled after show because AlertDialog.getButton returns a button only
            // once the dialog has been shown.
            okDialog = AlertDialog.Builder(ctx).also {
                it.setTitle(title)
                it.setMessage(message)
                it.setNegativeButton(android.R.string.yes) { d: DialogInterface?, _: Int ->
                    d?.dismiss()
                }
            }.create().also { it.show() }

            okDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.also { it.applyStyle(ctx, 21.0F, true) }
        }

        fun ensureOkDialogDismissed() {
            okDialog?.dismiss()
        }

        fun filesCacheDB(context: Context): File {
            return File("${context.cacheDir.absolutePath}/db")
        }

        /**
         * An empty name or a missing file gives null; the bytes are encoded without line breaks so
         * the result is a single line.
         */
        @Throws(FileNotFoundException::class, IOException::class)
        fun encodeOurPictureToBase64String(context: Context, pic: String): String? {
            if (pic.isEmpty()) {
                return null
            }
            return File(File(context.filesDir, "images"), pic).run {
                if (this.exists()) {
                    Base64.encodeToString(this.readBytes(), Base64.NO_WRAP)
                } else null
            }
        }

        /**
         * Two decimals with a period regardless of locale, e.g. 12.5 gives "12.50".
         */
        fun formatMoney(inDouble: Double): String {
            return String.format("%.2f", inDouble).replace(",", ".")
        }

        /**
         * Builds six display bytes from a price, right-aligned and padded with the code for "0".
         * For 12.5, digits are "1250", so positions 2 to 5 get the codes for 1, 2, 5, 0. More than
         * six digits returns six codes for "9". Characters without a code, such as a minus sign,
         * leave the zero code in place.
         */
        fun digitStrToBytes(inPrice: Double): ByteArray {
            var b = byteArrayOf(19, 19, 19, 19, 19, 19)
            val digits = formatMoney(inPrice).replace(".", "")
            if (digits.length > 6) {
                return b
            }
            b = byteArrayOf(10, 10, 10, 10, 10, 10)
            for (i in 6 - digits.length until 6) {
                val d = digitsDisplay[digits[i - (6 - digits.length)].toString()]
                if (d != null) {
                    b[i] = d
                }
            }
            return b
        }

        fun printStateFlags(array: ByteArray) {
            try {
                // Prints nine bits, bits 0–7 of the first byte and bit 0 of the second, labelled
                // S, Z, T, D, C, O, R, A and E in that order; any error is printed instead of
                // thrown.
                getBitSet(array, 0, 0, 9)?.let {bitSet ->
                    println("bitSet\tS=${if (bitSet.get(0)) "1" else "0"}" +
                            "\t\tZ=${if (bitSet.get(1)) "1" else "0"}" +
                            "\t\tT=${if (bitSet.get(2)) "1" else "0"}" +
                            "\t\tD=${if (bitSet.get(3)) "1" else "0"}" +
                            "\t\tC=${if (bitSet.get(4)) "1" else "0"}" +
                            "\t\tO=${if (bitSet.get(5)) "1" else "0"}" +
                            "\t\tR=${if (bitSet.get(6)) "1" else "0"}" +
                            "\t\tA=${if (bitSet.get(7)) "1" else "0"}" +
                            "\t\tE=${if (bitSet.get(8)) "1" else "0"}")
                } ?: throw Exception("bitSet NULL")
            } catch (e : Exception) {
                println("bitSet ERROR ${e.message}")
            }
        }

        /**
         * Reads bit 2 of the first byte; the getters below use bit 3, bits 0 to 8, bit 5 and bit 8
         * (bit 0 of the second byte). Each getter returns false when the bit set is null.
         */
        fun getTareFlag(array: ByteArray): Boolean {
            val bitSet = getBitSet(array, 0, 2, 1)
            if (bitSet == null) {
                println("TARE NULL...............")
                return false
            }
            return bitSet.get(0)
        }

        fun getDebugFlag(array: ByteArray): Boolean {
            val bitSet = getBitSet(array, 0, 3, 1)
            if (bitSet == null) {
                println("DEBUG NULL...............")
                return false
            }
            return bitSet.get(0)
        }

        fun getScalesStateFlags(array: ByteArray): BitSet? {
            return getBitSet(array, 0, 0, 9)
        }

        fun getOverloadPlatformFlag(array: ByteArray): Boolean {
            val bitSet = getBitSet(array, 0, 5, 1)
            if (bitSet == null) {
                println("OVERLOAD_PLATFORM NULL...............")
                return false
            }
            return bitSet.get(0)
        }

        fun getOverloadAcpFlag(array: ByteArray): Boolean {
            val bitSet = getBitSet(array, 0, 8, 1)
            if (bitSet == null) {
                println("OVERLOAD (АЦП) NULL...............")
                return false
            }
            return bitSet.get(0)
        }

        // Takes bitsCount bits starting at the given bit of the given byte
        private fun getBitSet(array: ByteArray, fromByteIndex: Int, fromByteBitIndex: Int, bitsCount: Int): BitSet? {
            // BitSet.valueOf numbers bits little-endian, so bit n is bit n mod 8 of byte n/8.
            // get(from, to) returns a new set shifted so the first requested bit becomes index 0.
            val bitSet = BitSet.valueOf(array)
            val idx = fromByteIndex * 8 + fromByteBitIndex
            return bitSet.get(idx, idx + bitsCount)
        }

        /////////////////// FILE CACHE ////////////////////
        fun delete_file_from_cache(context: Context, fileName: String) {
            // When the cache directory is missing it is created and nothing is deleted, since the
            // file cannot exist there.
            var dir = context.cacheDir!!
            if (!dir.exists()) {
                dir.mkdirs()
                return
            }
            File(dir, fileName).delete()
        }

        /**
         * Returns null when the file is absent or on any read error. Otherwise it reads in 32 KB
         * chunks and decodes the whole content as UTF-8.
         */
        fun read_file_from_cache(context: Context, fileName: String, data: String): String? {
            var dir = context.cacheDir!!
            if (!dir.exists()) dir.mkdirs()
            val f = File(dir, fileName)
            val absoluteFile = f.absoluteFile
            try {
                if (!absoluteFile.exists()) {
                    return null
                } else {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    BufferedInputStream(FileInputStream(absoluteFile)).use { inputStream ->
                        while (true) {
                            val buffer = ByteArray(32768)
                            val len = inputStream.read(buffer, 0, buffer.size)
                            if (len == -1) {
                                break
                            }
                            byteArrayOutputStream.write(buffer, 0, len)
                        }
                    }
                    return byteArrayOutputStream.toString("UTF-8")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        @Throws(IOException::class)
        fun write_file_to_cache(context: Context, fileName: String, data: String) {
            val dir = context.cacheDir!!
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, fileName)
            val file_abs = file.absoluteFile
            file_abs.delete()

            var fos = FileOutputStream(file_abs)
            fos.write(data.toByteArray(Charsets.UTF_8))
            fos.close()
        }

        /**
         * The data argument is opened as a file path, and that file's contents are copied into the
         * cache file in 1 KB chunks. Errors are printed, and the output stream is closed in
         * finally.
         */
        fun write_file_to_cachex(context: Context, fileName: String, data: String) {
            val dir = context.cacheDir!!
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, fileName)
            file.absoluteFile.delete()

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(file.absoluteFile)
                BufferedInputStream(FileInputStream(data)).use { inputStream ->
                    val buffer = ByteArray(1024)
                    while (true) {
                        val len = inputStream.read(buffer)
                        if (len > 0)  fos.write(buffer, 0, len) else break
                    }
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
