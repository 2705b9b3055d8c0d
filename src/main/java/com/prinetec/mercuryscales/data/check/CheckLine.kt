/*
 * One line of a check layout: a text or barcode line with its font settings and the items printed
 * side by side. The companion maps font and width codes to how many characters fit on the line.
 * Its three functions derive that limit in different ways, differing in whether font width and
 * item count are taken into account.
 */
package com.prinetec.mercuryscales.data.check

import android.view.View
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A new line starts with one left-aligned text item, unlike CheckItem's centred default.
 */
data class CheckLine(
    @Expose @SerializedName("name")
    var name: String = "",
    @Expose @SerializedName("type")
    var type: Int = LINE_TYPE_TEXT,
    @Expose @SerializedName("barcode")
    var barcode: Int = BARCODE_TYPE_EAN13,
    @Expose @SerializedName("font")
    var font: Int = FONT_SIZE_10X30,
    @Expose @SerializedName("font_height")
    var font_height : Int = FONT_HEIGHT_NORMAL,
    @Expose @SerializedName("font_width")
    var font_width : Int = FONT_WIDTH_NORMAL,
    @Expose @SerializedName("items")
    var items: ArrayList<CheckItem> = arrayListOf(CheckItem(CheckItem.TEXT_DEFAULT, CheckItem.VARIABLE_DEFAULT, CheckItem.ITEM_TYPE_TEXT, CheckItem.ALIGN_LEFT)),
    var view: View? = null
) {
    companion object {

        const val LINE_TYPE_TEXT = 0
        const val LINE_TYPE_BARCODE = 1
        private const val MAX_SYMBOLS_10X30: Int = 40
        private const val MAX_SYMBOLS_10X30_DOUBLE_WIDTH : Int = 20
        private const val MAX_SYMBOLS_14X30_DOUBLE_WIDTH : Int = 14
        private const val MAX_SYMBOLS_14X30 : Int = 28
        const val FONT_HEIGHT_NORMAL = 0
        const val FONT_HEIGHT_DOUBLE = 1
        const val FONT_WIDTH_NORMAL = 0
        const val FONT_WIDTH_DOUBLE = 1
        const val FONT_SIZE_10X30 = 0
        const val FONT_SIZE_14X30 = 1
        const val BARCODE_TYPE_EAN13 = 0
        const val BARCODE_TYPE_EAN8 = 1
        const val BARCODE_TYPE_UPCA = 2
        /**
         * Any font other than FONT_SIZE_10X30 falls into the 14X30 branch; double width halves the
         * count, for example 28 becomes 14; font_height is not consulted.
         */
        fun getMaxSymbolsParser(line: CheckLine): Int {
            var  result = 0
            if (line.font == FONT_SIZE_10X30) {
                result = MAX_SYMBOLS_10X30
                if (line.font_width == FONT_WIDTH_DOUBLE) result = MAX_SYMBOLS_10X30_DOUBLE_WIDTH
            } else {
                result = MAX_SYMBOLS_14X30
                if (line.font_width == FONT_WIDTH_DOUBLE) result = MAX_SYMBOLS_14X30_DOUBLE_WIDTH
            }
            return result
        }
        /**
         * Same limit as getMaxSymbolsParser, split evenly among the items by integer division,
         * e.g. 10X30 at normal width with 3 items gives 40/3 = 13; a line with no items throws
         * ArithmeticException.
         */
        fun getMaxSymbolsEdit(line: CheckLine) : Int {
            var  result = 0
            if (line.font == FONT_SIZE_10X30) {
                result = MAX_SYMBOLS_10X30
                if (line.font_width == FONT_WIDTH_DOUBLE) result = MAX_SYMBOLS_10X30_DOUBLE_WIDTH
            } else {
                result = MAX_SYMBOLS_14X30
                if (line.font_width == FONT_WIDTH_DOUBLE) result = MAX_SYMBOLS_14X30_DOUBLE_WIDTH
            }
            return result/line.items.size
        }
        /**
         * Returns only the normal-width count: every branch of each inner when yields the same
         * value, so 10X30 at double width still gives 40.
         */
        fun getMaxSymbols(line: CheckLine) : Int{
            return when {
                line.font == FONT_SIZE_10X30 -> when (line.font_width) {
                    FONT_WIDTH_NORMAL -> MAX_SYMBOLS_10X30
                    FONT_WIDTH_DOUBLE -> MAX_SYMBOLS_10X30
                    else -> MAX_SYMBOLS_10X30
                }
                else -> when (line.font_width) {
                    FONT_WIDTH_NORMAL -> MAX_SYMBOLS_14X30
                    FONT_WIDTH_DOUBLE -> MAX_SYMBOLS_14X30
                    else -> MAX_SYMBOLS_14X30
                }
            }
        }
    }
}
