/*
 * Maps each scales key to an integer code: the eight function keys take 1 to 8, the double-zero
 * key takes 9, and the digit keys take 10 to 19.
 */
package com.prinetec.mercuryscales.hardware.scales

//кнопки весов и соответсвующие им коды от кнопок
object ScalesButton{
    const val CODE_TARE = 1
    const val CODE_ENTER = 2
    const val CODE_ARROW = 3
    const val CODE_PLU = 4
    const val CODE_C = 5
    const val CODE_plus = 6
    const val CODE_minus = 7
    const val CODE_x = 8
    const val CODE_00 = 9
    /**
     * Digit codes follow code = digit + 10, so CODE_7 is 17.
     */
    const val CODE_0 = 10
    const val CODE_1 = 11
    const val CODE_2 = 12
    const val CODE_3 = 13
    const val CODE_4 = 14
    const val CODE_5 = 15
    const val CODE_6 = 16
    const val CODE_7 = 17
    const val CODE_8 = 18
    const val CODE_9 = 19
}
