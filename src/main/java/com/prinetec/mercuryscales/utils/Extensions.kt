/*
 * Helpers for Android views, for scale readings sent as digit strings, and for money and weight
 * formatting. The visibility helpers read a view's current state before writing it, and the
 * weight-string helpers build on each other: weightDotAndResolution calls dotInFrontOfChars first
 * and then trims the result.
 */
package com.prinetec.mercuryscales.utils

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import kotlin.math.pow

/**
 * True makes the view INVISIBLE and false makes it VISIBLE; this function never sets GONE.
 */
inline fun View.invisible(b: Boolean) {
    visibility = if (b) View.INVISIBLE else View.VISIBLE
}

inline fun View.gone(b: Boolean) {
    visibility = if (b) View.GONE else View.VISIBLE
}

/**
 * Sets the visibility only when it would change, so a view that is already gone is not touched.
 */
fun View.gone() {
    if (this.visibility != View.GONE) visibility = View.GONE

}

fun View.visible() {
    if (this.visibility != View.VISIBLE) visibility = View.VISIBLE

}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Returns early when the gone state already matches. A view that is INVISIBLE counts as not gone,
 * so passing false leaves it INVISIBLE rather than making it VISIBLE.
 */
fun View.mustSwitchIsGoneState(isMustBeGone: Boolean) {

    if (isMustBeGone && this.isGone()) return
    if (!isMustBeGone && !this.isGone()) return

    Log.d(TAG_WEIGHT_LOG, "MAKE:: new Gone state: $isMustBeGone")
    this.gone(isMustBeGone)
}

fun View.mustSwitchIsInvisibleState(isMustBeInvisible: Boolean) {

    if (isMustBeInvisible && this.isInvisible()) return
    if (!isMustBeInvisible && !this.isInvisible()) return

    Log.d(TAG_WEIGHT_LOG, "MAKE:: new invisible state: $isMustBeInvisible")
    this.invisible(isMustBeInvisible)
}

fun View.isGone(): Boolean {
    return this.visibility == View.GONE
}

fun View.isInvisible(): Boolean {
    return this.visibility == View.INVISIBLE
}

/**
 * Puts a decimal point amountChars digits from the right and pads short input with zeros after
 * "0.". A leading minus is removed first and added back at the end. For example, "12345" with 3
 * gives "12.345", "-5" with 3 gives "-0.005", and "123" with 3 gives "0.123".
 */
fun String.dotInFrontOfChars(amountChars: Int): String {
    if (this.isEmpty())
        return ""

    val isMinus: Boolean = this[0] == '-'
    var tmp = this

    if (isMinus) {
        tmp = tmp.substring(1, tmp.length)
    }

    val result = if (tmp.length > amountChars) {
        val strFront: String = tmp.substring(0, tmp.length - amountChars)
        val strEnd: String = tmp.substring(tmp.length - amountChars, tmp.length)
        "$strFront.$strEnd"
    } else {
        val zerosStr = { needZeros: Int ->
            var nStr = "0."
            var zeros = needZeros
            while (zeros > 0) {
                nStr += "0"
                zeros--
            }
            nStr + tmp
        }
        val needZeros: Int = amountChars - tmp.length
        zerosStr(needZeros)
    }
    if (isMinus) {
        return "-$result"
    }

    return result
}

/**
 * toInt throws NumberFormatException when the input is not an integer. "12345" gives 1.2345.
 */
fun convertScaleWeight(weight: String): Double {
    val weightKg = weight.toInt()
    return  if (weightKg != 0) {
        weightKg / 10000.0
    } else 0.0
}

/**
 * At low resolution the last digit is dropped: "12345" with 4 becomes "1.2345" and then "1.234".
 * Any zero value, including "-0.000", is returned as a fixed unsigned zero string.
 */
fun String.weightDotAndResolution(inFrontOfCharsAmount: Int, highResolution: Boolean): String {
    val formattedString = dotInFrontOfChars(inFrontOfCharsAmount)

    val weightStringWResolution =
        formattedString.substring(0, formattedString.length - (if (highResolution) 0 else 1))

    return if (weightStringWResolution.toDouble() == 0.0) {
        if (highResolution) {

            "0.0000"
        } else {
            "0.000"
        }
    } else weightStringWResolution
}

fun Byte.checkBit(bitIdx: Int): Boolean {
    if (bitIdx < 0 || bitIdx > 7) {
        return false
    }
    // Masks with 2^bitIdx. Sign extension of a negative byte only sets bits above 7, so the result
    // is the same. For example, 0x05 tested at bit 2 gives 4, which is true.
    val division = this.toInt() and 2.0.pow(bitIdx).toInt()
    return division != 0
}

/**
 * String.format follows the default locale and may print a comma as the decimal mark, so the comma
 * is changed to a dot. 1234.5 becomes "1234.50".
 */
fun Double.toPrice() = String.format("%.2f", this).replace(",", ".")
fun Double.toWeight() = String.format("%.3f", this).replace(",", ".")
/**
 * Scales by densityDpi divided by DENSITY_DEFAULT (160). At 480 dpi, 10 dp becomes 30 px.
 */
fun dp2Pix(dp: Float, ctx: Context) =
    dp * (ctx.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)

/**
 * toInt cuts off the fraction toward zero.
 */
fun Int.dpi(ctx: Context) = dp2Pix(this.toFloat(), ctx).toInt()
fun Float.dpi(ctx: Context) = dp2Pix(this, ctx)

fun calculatePositiveCost(weight: Double, price: Double): Double {
    val result = weight * price
    // A zero or negative product, for example from a negative weight, is returned as 0.0.
    return if (result <= 0) 0.0 else result
}

val TAG_D = "_|TAG"

/**
 * The two visibility-switching helpers above log under this tag.
 */
val TAG_WEIGHT_LOG = "TAG_WEIGHT_LOG"
