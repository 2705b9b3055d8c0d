package com.prinetec.mercuryscales.utils

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.prinetec.mercuryscales.R

/**
 * Log tag shared by the USB scale code.
 */
const val TAG_USB = "USB_SCALES"

/**
 * Maps each digit string to a byte code, from "0" at 0x0A to "9" at 0x13. Any other key returns
 * null.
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
 * Keys are decimal ASCII codes written as strings. Both 44 (comma) and 46 (period) map to ".".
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
 * Same as ascii, with 45 added so a minus sign survives. Codes not listed return null.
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

fun Button.applyStyle(context : Context, txtSize: Float = 17f, limitWidth : Boolean = false)
{
    this.textSize = txtSize
    this.height = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_button_height)

    if (limitWidth)
        this.width = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_button_width)

    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // These margins are pixels, not dp. Setting new LinearLayout params replaces any params the
    // button already had.
    params.setMargins(8,0,8,0)
    this.layoutParams = params
}
