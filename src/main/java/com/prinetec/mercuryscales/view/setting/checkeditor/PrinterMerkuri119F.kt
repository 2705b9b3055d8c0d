/*
 * Turns a check layout into one byte frame for a printer, filling the layout's variables from a
 * product and its weighing receipt. compileCheck walks the layout's lines. A line of type 1
 * becomes a weight barcode. Any other line has each item's text resolved by replaceVariable,
 * clipped, padded into equal cells by applyAlignment and joined into one text row. Each row goes
 * to a MessageStruct, which appends printer command bytes to its MESSAGE buffer; compile then adds
 * feed and cut bytes and wraps the buffer with lengths and a checksum. The companion object holds
 * the character-to-byte tables, the seconds-based date formatters, a sample layout and the
 * variable list PR_VARS.
 */
package com.prinetec.mercuryscales.view.setting.checkeditor

import android.content.Context
import android.util.Log
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.check.CheckItem
import com.prinetec.mercuryscales.data.check.CheckLine
import com.prinetec.mercuryscales.data.check.CheckObject
import com.prinetec.mercuryscales.data.check.ClippedString
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.model.receipt.ProductReceipt
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds the product and receipt whose fields replace the template variables; both are read again
 * on each compileCheck call, so one instance can compile several layouts for the same weighing.
 */
class PrinterMerkuri119F(
    val productItem: Goods,
    val productReceipt: ProductReceipt,
    ) {

    /**
     * Collects the command bytes for one print job. printLine, nextLine and printBarCode only
     * append to MESSAGE, while compile appends the trailing feeds and cut and writes the framed
     * result into RAW. Both buffers keep what they hold, so a second compile on the same instance
     * would append again; compileCheck creates a new instance on each call.
     */
    class MessageStruct {
        /**
         * These values are bit flags ORed into one style byte in printLine; for example, 10x30
         * with double height gives 1 or 16 = 17.
         */
        val FONT_SIZE_10x30 = 1
        val FONT_HEIGHT_DUAL = 16
        val FONT_WIDTH_DUAL = 32
        /**
         * Barcode type numbers, written by printBarCode as a single byte after START_BAR_CODE.
         */
        val BAR_CODE_UPC_A = 0
        val BAR_CODE_EAN_8 = 3
        val BAR_CODE_EAN_13 = 2
        /**
         * Command bytes that compile appends after three line feeds, so they come last in MESSAGE.
         */
        val CUT_CHECK = byteArrayOf(0x1B.toByte(), 0x64.toByte(), 0x30.toByte())

        /**
         * Two-byte little-endian length fields that compile overwrites. CMS_LENGTH counts the
         * frame without its CRC, and MS_LENGTH counts only the MESSAGE bytes.
         */
        var CMS_LENGTH = byteArrayOf(0x00.toByte(), 0x00.toByte())
        val MS_CODE = byteArrayOf(0xA2.toByte())
        val MS_TYPE = byteArrayOf(0x01.toByte(), 0x00.toByte())
        var MS_LENGTH = byteArrayOf(0x00.toByte(), 0x00.toByte())
        val END_STRING = byteArrayOf(0x0A.toByte())
        val START_BAR_CODE = byteArrayOf(0x1D.toByte(), 0x6B.toByte())
        val START_LINE_PRINT = byteArrayOf(0x1B.toByte(), 0x21.toByte())
        /**
         * Start byte that compile puts in front of RAW; it lies outside the CRC.
         */
        val STX = byteArrayOf(0x02.toByte())

        val FONT_SIZE_14x30 = 0

        /**
         * Builds the frame as STX, CMS_LENGTH, MS_CODE, MS_TYPE, MS_LENGTH, MESSAGE, CRC. The CRC
         * is computed over RAW as written so far, so it covers everything from CMS_LENGTH through
         * MESSAGE but not STX. For example, a MESSAGE of 40 bytes gives MS_LENGTH 40 and
         * CMS_LENGTH 47.
         */
        fun compile():ByteArray{
            MESSAGE.write(END_STRING)
            MESSAGE.write(END_STRING)
            MESSAGE.write(END_STRING)
            MESSAGE.write(CUT_CHECK)

            // The feed and cut bytes must be written before this size is taken, or the length
            // fields would not match the MESSAGE bytes copied into RAW below.
            val ms_len =  MESSAGE.toByteArray().size
            // The 7 extra bytes are RAW's headers: 2 for CMS_LENGTH itself, 1 for MS_CODE, 2 for
            // MS_TYPE and 2 for MS_LENGTH.
            val cms_len =  ms_len + 7 // RAW без CRC16

            CMS_LENGTH = intToUInt16LEBytes(cms_len)
            MS_LENGTH = intToUInt16LEBytes(ms_len)

            RAW.write(CMS_LENGTH)
            RAW.write(MS_CODE)
            RAW.write(MS_TYPE)
            RAW.write(MS_LENGTH)
            RAW.write( MESSAGE.toByteArray() )
            // CRC16 reads RAW before its own two bytes are written, so the checksum never includes
            // itself.
            RAW.write( CRC16(RAW.toByteArray()) )

            return STX + RAW.toByteArray()
        }

        /**
         * Writes the style command, the text mapped through StringToByteMap, and a line feed. For
         * example, font_type 0 with dHeight 1 and dWidth 1 gives 1 or 16 or 32 = 49, while
         * font_type 1 with no doubling gives 0. Characters missing from sm are written as byte 0.
         */
        fun printLine(string:String, font_type:Int, dHeight:Int, dWidth:Int){ // font_type 0 selects 10x30, otherwise 14x30
            var fontSize = 0
            if (font_type==0){// reg 10x30
                fontSize = fontSize or FONT_SIZE_10x30
            }
            if(dHeight==1) fontSize = fontSize or FONT_HEIGHT_DUAL
            if(dWidth==1) fontSize = fontSize or FONT_WIDTH_DUAL

            // Adding a Byte to the two-byte ByteArray yields a new three-byte array: the two
            // command bytes followed by the style.
            MESSAGE.write(START_LINE_PRINT + fontSize.toByte())
            MESSAGE.write( StringToByteMap(string) )
            MESSAGE.write(END_STRING)
        }

        fun nextLine(){
            MESSAGE.write(END_STRING)
        }

        /**
         * Never truncates: ("123", 6) gives "000123", but ("1234567", 6) is returned unchanged
         * with seven digits.
         */
        fun shiftRightNumber(str:String, size:Int):String{ // pad with leading zeros
            if(str.length < size){
                var fillStr = ""
                val needFill = size - str.length
                for(i in 0 until needFill){
                    fillStr += "0"
                }
                return fillStr + str
            } else {
                return str
            }
        }

        /**
         * Encodes the string "2" + product code padded to 6 digits + weight in thousandths padded
         * to 5 digits. For example, code "123" with weight 1.5 gives "000123" and 1500 → "01500",
         * so the result is "200012301500". Codes longer than 6 digits, or weights of 100 or more,
         * are not cut, so the string grows. An empty code writes nothing at all.
         */
        fun printBarCode(code:String, weight:Float, type:Int, barcode:Int){

            if(code.length==0){System.out.println("printBarCode:code null");return}

            val code6 = shiftRightNumber(code, 6) // prepare 6 digit
            // toInt truncates toward zero, so any fraction of a thousandth is dropped.
            val weightStr = (weight*1000).toInt().toString()
            val weight5 = shiftRightNumber(weightStr, 5) // prepare 5 digit
            MESSAGE.write(START_BAR_CODE)

            val bc = "2" + code6 + weight5

            System.out.println("BAR_CODEX:"+bc)

            // The type byte is written only when type is 1, and compileCheck calls this only for
            // lines of type 1. Selector 0 writes BAR_CODE_EAN_13 (2), 1 writes BAR_CODE_EAN_8 (3)
            // and 2 writes BAR_CODE_UPC_A (0). Any other selector writes no type byte.
            if(type==1){
                when(barcode){
                    // ByteArrayOutputStream.write(Int) writes only the low 8 bits, as one byte.
                    0 -> MESSAGE.write(BAR_CODE_EAN_13)
                    1 -> MESSAGE.write(BAR_CODE_EAN_8)
                    2 -> MESSAGE.write(BAR_CODE_UPC_A)
                    else -> {}
                }
            }

            MESSAGE.write( getDigitBarCode(bc) )

            MESSAGE.write(0) // 0x00 terminator
        }

        /**
         * Maps each digit character to its numeric value through dt, so "2001" becomes the bytes
         * 2, 0, 0, 1. Any other character stays 0, because the array starts zero-filled.
         */
        fun getDigitBarCode(inStr:String):ByteArray{
            val chArray = inStr.toCharArray()
            val res = ByteArray(chArray.size)
            for(i in chArray.indices){
                val symStr = chArray[i].toString()
                val sym = dt.get(symStr)
                if(sym!=null){
                    res[i] = sym.toByte()
                }
            }
            return res
        }

        /**
         * Body of the job, appended in call order. RAW is written only by compile.
         */
        var MESSAGE = ByteArrayOutputStream()
        var RAW = ByteArrayOutputStream()

        /**
         * Bitwise CRC over all bytes, most significant bit first, starting from 0xffff. Each step
         * shifts the register left and XORs 0x1021 when the old bit 15 differs from the data bit.
         * The register is not masked inside the loop, but bits above 15 never feed back into bit
         * 15, and the final and 0xffff keeps only the low 16. The result is returned as two bytes,
         * low byte first.
         */
        private fun CRC16(bytes: ByteArray): ByteArray {
            var crc = 0xffff
            for (b in bytes) {
                for (i in 0..7) {
                    val bit =
                        b.toInt() shr 7 - i and 1 == 1
                    val c15 = (crc shr 15 and 1 == 1)
                    crc = crc shl 1
                    if (c15 xor bit) crc = crc xor 0x1021
                }
            }

            // toString(16) drops leading zeros; the value is padded back to four digits.
            var crcHex = (crc and 0xffff).toString(16)
            crcHex = crcHex.padStart(4, '0')

            // swap to low byte first
            var extraStr = crcHex.substring(2)
            val restStr = crcHex.substring(0,2)
            crcHex = extraStr+restStr

            return hexStringToByteArray(crcHex)
        }


        /**
         * Reads two hex digits per byte, high nibble first, so "2b1a" gives 0x2B, 0x1A. The input
         * is expected to have an even length.
         */
        fun hexStringToByteArray(s: String): ByteArray {
            val len = s.length
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                data[i / 2] = ((Character.digit(s[i], 16) shl 4)
                        + Character.digit(s[i + 1], 16)).toByte()
                i += 2
            }
            return data
        }

        /**
         * Low byte first: 300 gives 0x2C, 0x01. Bits above 16 are dropped, so lengths over 65535
         * wrap.
         */
        private fun intToUInt16LEBytes(x: Int): ByteArray {
            val ret = ByteArray(2)
            ret[0] = (x and 0xFF).toByte()
            ret[1] = (x shr 8 and 0xFF).toByte()
            return ret
        }
    }

    /**
     * A null element compiles the sample layout from makeTestData. Each line is turned into either
     * a barcode or one padded text row, and compile is called once at the end.
     */
    fun compileCheck(element: CheckObject?, context: Context): ByteArray {
        val checkScheme = (element ?: makeTestData(context)).lines
        val struct = MessageStruct()

        for(i in checkScheme.indices){
            val line = checkScheme[i]
            val clipW = CheckLine.getMaxSymbolsParser(line)
            // The line width from CheckLine.getMaxSymbolsParser is split evenly among the items by
            // integer division. For example, 32 / 3 gives cells of 10, leaving 2 columns for the
            // end-of-line step below.
            val cellW = clipW / line.items.size
            var lenOfLine = 0
            var arrMessage = ArrayList<String>()

            when (line.type) {
                // The barcode is built from the product code and the receipt weight; the line's
                // items are not read.
                1 -> struct.printBarCode(productItem.code.toString(), productReceipt.weight.toFloat(), line.type, line.barcode)
                else -> {
                    Log.e("TESSST", "------! else !------")
                    for (i2 in line.items.indices) {
                        val item = line.items[i2]

                        var moveLeft = 0
                        var addSpaceLeft = 0
                        var addSpaceRight = 0

                        // Each cell holds the textStart of ClippedString.create for the resolved
                        // text and getMaxSymbolsEdit. restOfItem is the free space left in the
                        // cell, and it is negative when the text is wider than the cell.
                        val text = replaceVariable(item)

                        val clipSize = CheckLine.getMaxSymbolsEdit(line)
                        val text2 = ClippedString.create(text, clipSize).textStart

                        Log.e("clippp", "clipSize >${clipSize}< --- text >${text2}<")

                        var restOfItem = cellW - text2.length

                        // Outside the cellW == 4 cases, and when the text fits, each branch splits
                        // the free space so the cell is exactly cellW wide. Those cases add a
                        // column for particular item positions and text lengths. For example,
                        // "abc" centred in a cell of 10 gets 10/2 - 3/2 = 4 spaces on the left and
                        // 7 - 4 = 3 on the right, giving "    abc   ".
                        when (item.align) {
                            0 -> { // left
                                if (cellW == 4) {
                                    if (i2 == 1) moveLeft += 1
                                    if (i2 == 2) moveLeft += 1
                                }

                                val leftOfText = restOfItem
                                restOfItem -= moveLeft
                                addSpaceLeft = moveLeft
                                addSpaceRight = leftOfText
                            }
                            1 -> { // center
                                var recoverSpace = cellW / 2 - text2.length / 2

                                if (cellW == 4) {
                                    when(i2){
                                        0 -> {
                                            if(text2.length == 1 || text2.length == 3){
                                                if( recoverSpace > 0 ) recoverSpace -= 1
                                            }
                                        }
                                        1 -> {
                                            if(text2.length == 3){
                                            }else{
                                                recoverSpace += 1
                                            }
                                        }
                                        2 -> {
                                            if(text2.length == 2) recoverSpace += 1
                                            if(text2.length == 4){
                                                if(recoverSpace == 0) recoverSpace = 1
                                            }

                                        }
                                        else -> {

                                        }
                                    }
                                }

                                restOfItem -= moveLeft
                                addSpaceLeft = recoverSpace
                                addSpaceRight = restOfItem - recoverSpace

                                if (cellW == 4 && i2 == 1){
                                    if(text2.length <= 3) addSpaceRight += 1
                                }

                            }
                            2 -> { // right
                                var addRec = 0

                                if (cellW == 4 && i2 == 1) addRec += 1

                                // Right alignment puts all free space on the left; in a four-wide
                                // cell, the second item gets one more space.
                                addSpaceLeft = restOfItem + addRec
                                addSpaceRight = 0
                            }
                            else -> {
                                // Any other align value writes the text flush left, like 0 but
                                // without the four-wide adjustments.
                                addSpaceRight = restOfItem
                            }
                        }

                        val stringWT = applyAlignment(
                            addSpaceLeft,
                            addSpaceRight,
                            clipW,
                            text2
                        )

                        // lenOfLine sums the widths of the padded cells, so it stays 0 only when
                        // every cell string came out empty.
                        lenOfLine += stringWT.length

                        arrMessage.add(stringWT)

                    }

                    var wholeStr = ""

                    if(lenOfLine != 0) {
                        // Only one space is added, not the whole gap: with clipW 32 and three
                        // cells of 10, the row becomes 31 characters. An align value other than 0,
                        // 1 or 2 leaves the row unchanged.
                        if (clipW > lenOfLine) {
                            // pad the last cell by one space on the side given by its alignment
                            val lastIndex = line.items.size - 1
                            when (line.items[lastIndex].align) {
                                0, 1 -> arrMessage[lastIndex] = arrMessage[lastIndex] + " "
                                2 -> arrMessage[lastIndex] = " " + arrMessage[lastIndex]
                            }
                        }


                        for(i3 in arrMessage.indices){
                            wholeStr = wholeStr + arrMessage[i3]
                        }

                        // The joined row is sent as one printLine call with the line's font
                        // settings.
                        struct.printLine(wholeStr, line.font, line.font_height, line.font_width)
                    }else{
                        struct.nextLine() // пустая строка
                    }
                    System.out.println(":::::"+wholeStr+"::::::"+wholeStr.length)
                }
            }
        }
        return struct.compile()
    }

    /**
     * Type 1 yields dd.MM.yyyy and type 2 yields HH:mm:ss, both for the current moment in the
     * default time zone. Any other type leaves the pattern empty.
     */
    fun curDateTime(type:Int):String{
        var sdfPattern = ""
        when(type) {
            0 -> sdfPattern = ""
            1 -> sdfPattern = "dd.MM.yyyy"
            2 -> sdfPattern = "HH:mm:ss"
        }
        val formatter = SimpleDateFormat(sdfPattern)
        val currentDate = Date()
        return formatter.format(currentDate)
    }

    /**
     * Writes the left spaces, then the whole text in one step, then right spaces until the length
     * reaches offsetLeft + text.length + offsetRight. (1, 2, _, "ab") gives " ab  ", and empty
     * text gives offsetLeft + offsetRight spaces. A negative offset counts as 0, so text wider
     * than its cell is still written whole.
     */
    fun applyAlignment(offsetLeft:Int, offsetRight:Int, maxLineWidth:Int, text:String):String{
        var resStr = ""
        // hardcodeStop is the target length; for example, it is 1 + 2 + 2 = 5 for (1, 2, _, "ab").
        val hardcodeStop = maxOf(offsetLeft, 0) + maxOf(offsetRight, 0) + text.length
        var breakDebug = 0

        while(resStr.length < hardcodeStop){
            if(text.length == 0){
                resStr += " "
            }else {
                if (resStr.length < offsetLeft) {
                    resStr += " "
                } else if (resStr.length == maxOf(offsetLeft, 0)) {
                    resStr += text
                } else {
                    resStr += " "
                }
            }

            // The loop stops after 102 passes, so a target that needs more appends comes out
            // shorter.
            if(breakDebug > 100) break
            breakDebug++
        }
        return resStr
    }

    /**
     * Items of type 1 are placeholders. item.variable is matched against the same strings that
     * PR_VARS lists as names, and the value comes from the product, the receipt or the clock. Any
     * other type prints item.text as is. An unknown variable falls back to the product name.
     */
    fun replaceVariable(item: CheckItem):String{
        Log.e("TESSST", "===================== replaceVariable --- item.type >${item.type}<")

        if(item.type == 1){
            val result: String
            when (item.variable) {
                "Название продукта"-> result = productItem.name
                "Дата упаковки"-> {
                    // Packing date and time use the current moment divided by 1000, which gives
                    // seconds; formatDate and formatTime multiply back.
                    val response = formatDate(
                        Date().time / 1000)
                    Log.e("TESSST", "VARIABLE_PACKING_DATE response >${response}<")
                    result = response
                }
                "Время упаковки"-> {
                    val response = formatTime(
                        Date().time / 1000
                    )
                    Log.e("TESSST", "VARIABLE_PACKING_TIME response >${response}<")
                    result = response
                }
                "Дата изготовления"-> result = formatDate(productItem.madeDate)

                "Срок годности" -> {
                    // A validDate of -1 is replaced by now plus 259200 seconds, which is 3 ×
                    // 86400, three days. Any other validDate, like madeDate, is read as seconds.
                    result =
                        if (productItem.validDate == -1L) {
                            formatDate(Date().time / 1000 + 259200)
                        } else {
                            formatDate(productItem.validDate)
                        }
                }
                "Вес" -> result = productReceipt.weight
                "Цена/Кг" -> result = productItem.price.toString()
                "Сумма" ->
                    result = String.format("%.2f", productReceipt.sum)
                else -> result = productItem.name
            }
            // The weight is returned as the receipt's string, unchanged. The sum is formatted with
            // two decimals by String.format in the default locale, so its decimal separator
            // follows that locale.
            return result
        }

        return item.text
    }

    companion object {
        /**
         * Looks up each character as a one-character string in sm and writes its single byte.
         * Characters without an entry become 0, because the array starts zero-filled.
         */
        fun StringToByteMap(inStr:String):ByteArray{
            val chArray = inStr.toCharArray()
            val res = ByteArray(chArray.size)
            for(i in chArray.indices){
                val symStr = chArray[i].toString()
                val sym = sm.get(symStr)
                if(sym!=null){
                    res[i] = sym.toByte()
                }
            }
            return res
        }

        /**
         * Table used by StringToByteMap; each key is one character and each value is the byte sent
         * for it.
         */
        val sm = mapOf(
            " " to 0x20,
            "!" to 0x21,
            "\"" to 0x22,
            "#" to 0x23,
            "$" to 0x24,
            "%" to 0x25,
            "&" to 0x26,
            "'" to 0x27,
            "(" to 0x28,
            ")" to 0x29,
            "*" to 0x2A,
            "+" to 0x2B,
            "," to 0x2C,
            "-" to 0x2D,
            "." to 0x2E,
            "/" to 0x2F,
            "0" to 0x30,
            "1" to 0x31,
            "2" to 0x32,
            "3" to 0x33,
            "4" to 0x34,
            "5" to 0x35,
            "6" to 0x36,
            "7" to 0x37,
            "8" to 0x38,
            "9" to 0x39,
            ":" to 0x3A,
            ";" to 0x3B,
            "<" to 0x3C,
            "=" to 0x3D,
            ">" to 0x3E,
            "?" to 0x3F,
            "@" to 0x40,
            "A" to 0x41,
            "B" to 0x42,
            "C" to 0x43,
            "D" to 0x44,
            "E" to 0x45,
            "F" to 0x46,
            "G" to 0x47,
            "H" to 0x48,
            "I" to 0x49,
            "J" to 0x4A,
            "K" to 0x4B,
            "L" to 0x4C,
            "M" to 0x4D,
            "N" to 0x4E,
            "O" to 0x4F,
            "P" to 0x50,
            "Q" to 0x51,
            "R" to 0x52,
            "S" to 0x53,
            "T" to 0x54,
            "U" to 0x55,
            "V" to 0x56,
            "W" to 0x57,
            "X" to 0x58,
            "Y" to 0x59,
            "Z" to 0x5A,
            "[" to 0x5B,
            "\\" to 0x5C,
            "]" to 0x5D,
            "^" to 0x5E,
            "_" to 0x5F,
            "`" to 0x60,
            "a" to 0x61,
            "b" to 0x62,
            "c" to 0x63,
            "d" to 0x64,
            "e" to 0x65,
            "f" to 0x66,
            "g" to 0x67,
            "h" to 0x68,
            "i" to 0x69,
            "j" to 0x6A,
            "k" to 0x6B,
            "l" to 0x6C,
            "m" to 0x6D,
            "n" to 0x6E,
            "o" to 0x6F,
            "p" to 0x70,
            "q" to 0x71,
            "r" to 0x72,
            "s" to 0x73,
            "t" to 0x74,
            "u" to 0x75,
            "v" to 0x76,
            "w" to 0x77,
            "x" to 0x78,
            "y" to 0x79,
            "z" to 0x7A,
            "{" to 0x7B,
            "|" to 0x7C,
            "}" to 0x7D,
            "~" to 0x7E,
            "" to 0x7F,
            "А" to 0x80,
            "Б" to 0x81,
            "В" to 0x82,
            "Г" to 0x83,
            "Д" to 0x84,
            "Е" to 0x85,
            "Ж" to 0x86,
            "З" to 0x87,
            "И" to 0x88,
            "Й" to 0x89,
            "К" to 0x8A,
            "Л" to 0x8B,
            "М" to 0x8C,
            "Н" to 0x8D,
            "О" to 0x8E,
            "П" to 0x8F,
            "Р" to 0x90,
            "С" to 0x91,
            "Т" to 0x92,
            "У" to 0x93,
            "Ф" to 0x94,
            "Х" to 0x95,
            "Ц" to 0x96,
            "Ч" to 0x97,
            "Ш" to 0x98,
            "Щ" to 0x99,
            "Ъ" to 0x9A,
            "Ы" to 0x9B,
            "Ь" to 0x9C,
            "Э" to 0x9D,
            "Ю" to 0x9E,
            "Я" to 0x9F,
            "а" to 0xA0,
            "б" to 0xA1,
            "в" to 0xA2,
            "г" to 0xA3,
            "д" to 0xA4,
            "е" to 0xA5,
            "ж" to 0xA6,
            "з" to 0xA7,
            "и" to 0xA8,
            "й" to 0xA9,
            "к" to 0xAA,
            "л" to 0xAB,
            "м" to 0xAC,
            "н" to 0xAD,
            "о" to 0xAE,
            "п" to 0xAF,
            "р" to 0xE0,
            "с" to 0xE1,
            "т" to 0xE2,
            "у" to 0xE3,
            "ф" to 0xE4,
            "х" to 0xE5,
            "ц" to 0xE6,
            "ч" to 0xE7,
            "ш" to 0xE8,
            "щ" to 0xE9,
            "ъ" to 0xEA,
            "ы" to 0xEB,
            "ь" to 0xEC,
            "э" to 0xED,
            "ю" to 0xEE,
            "я" to 0xEF,
            "Ё" to 0xF0,
            "ё" to 0xF1,
            "№" to 0xFB
        )


        /**
         * Table used by getDigitBarCode: each digit character maps to its numeric value, not to
         * its character code.
         */
        val dt = mapOf(
            "0" to 0,
            "1" to 1,
            "2" to 2,
            "3" to 3,
            "4" to 4,
            "5" to 5,
            "6" to 6,
            "7" to 7,
            "8" to 8,
            "9" to 9
        )



        /**
         * Builds a sample layout for compileCheck to use when no layout is given. Labels come from
         * the context's string resources. The date, time and number items carry the same sample
         * strings that PR_VARS lists as previews. The last two lines read the same resource, so
         * they print the same text.
         */
        fun makeTestData(context: Context):CheckObject{
            Log.e("makeTestData", "makeTestData|makeTestData (1)" )
            val locale = context.getResources().configuration.locale
            locale.language
            val productName = context.getString(R.string.strawberry)

            val expected = "Название продукта"

            val t1 = CheckItem( productName, expected,1, 1)

            val t2 = CheckItem( context.resources.getString(R.string.t_pack), expected,0, 0)
            val t3 = CheckItem( context.resources.getString(R.string.t_exp), expected,0, 1)
            val t4 = CheckItem( context.resources.getString(R.string.t_make_date), expected,0, 2)

            val p1 = CheckItem("21.05.2019","Дата упаковки", 1, 0)
            val p2 = CheckItem("29.07.2020","Срок годности", 1, 1)
            val p3 = CheckItem("16.03.2019","Дата изготовления", 1, 2)


            val p4 = CheckItem("07:27:19","Время упаковки", 1, 0)

            val t5 = CheckItem(context.resources.getString(R.string.t_weight), expected,0, 0)
            val t6 = CheckItem(context.resources.getString(R.string.t_price_kg), expected,0, 1)
            val t7 = CheckItem(context.resources.getString(R.string.t_sum), expected,0, 2)


            val p7 = CheckItem("0.198","Вес", 1, 0)
            val p8 = CheckItem("79.0","Цена/Кг", 1, 1)
            val p9 = CheckItem("15.64","Сумма", 1, 2)


            val thxTest = context.getString(R.string.t_thanks)
            val thxTest2 = context.getString(R.string.t_thanks)
            val thxTest3 = ""

            val t11 = CheckItem(thxTest3, "",0, 1)
            val t12 = CheckItem(thxTest, expected,0, 1)
            val t13 = CheckItem(thxTest2, expected,0, 1)

            return CheckObject(
                "aaaaa",
                "asdad",
                arrayListOf(
                    CheckLine("1",0, 0, 0,0, 0, arrayListOf(t1)),
                    CheckLine("1",0, 0, 0,0, 0, arrayListOf(t2, t3, t4)),
                    CheckLine("1",0, 0, 0,0, 0, arrayListOf(p1, p2, p3)),
                    CheckLine("1",0, 0, 0,0, 0, arrayListOf(p4)),
                    CheckLine("1",0, 0, 0,0, 0, arrayListOf(t5, t6, t7)),
                    CheckLine("1",0, 0, 0,1, 0, arrayListOf(p7, p8, p9)),
                    CheckLine("1",1, 0, 0,0, 0, arrayListOf(t13)),
                    CheckLine("1",0, 0, 0,0, 0, arrayListOf(t12))
                )
            )
        }

        /**
         * Takes seconds since the epoch, like formatTime and the product's dates, and formats them
         * in the default time zone; for example, 0 in a UTC zone gives 01.01.1970.
         */
        fun formatDate(timestamp: Long): String {
            val dateFormat = SimpleDateFormat("dd.MM.yyyy")
            return dateFormat.format(Date(timestamp*1000))
        }

        fun formatTime(timestamp: Long): String {
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            return timeFormat.format(Date(timestamp*1000))
        }

        /**
         * Template variables. Each entry gives the key stored in a check item, an English label, a
         * replacement key equal to the name in every entry, and a preview value. replaceVariable
         * matches the same strings literally, so an entry's name and the matching branch there go
         * together.
         */
        val PR_VARS = arrayListOf(
            PRVariable(
                "Название продукта",
                "Product name",
                "Название продукта",
                "Apple"
            ),
            PRVariable(
                "Дата упаковки",
                "Packing date",
                "Дата упаковки",
                "21.05.2019"
            ),
            PRVariable(
                "Время упаковки",
                "Packing time",
                "Время упаковки",
                "07:27:19"
            ),
            PRVariable(
                "Срок годности",
                "Expiration date",
                "Срок годности",
                "29.07.2020"
            ),
            PRVariable(
                "Дата изготовления",
                "Date of manufacture",
                "Дата изготовления",
                "16.03.2019"
            ),
            PRVariable(
                "Вес",
                "Weight",
                "Вес",
                "0.198"
            ),
            PRVariable(
                "Цена/Кг",
                "Price/kg",
                "Цена/Кг",
                "79.0"
            ),
            PRVariable(
                "Сумма",
                "Total",
                "Сумма",
                "15.64"
            )
        )
    }

    /**
     * One entry of PR_VARS: preview holds the sample text shown for the variable, and name is the
     * key that replaceVariable matches.
     */
    class PRVariable(
        val name: String,
        val name_en: String,
        val replace: String,
        val preview: String,
        val preview_en: String = ""
    )
}
