/*
 * Splits a string at a fixed length into a start part and an end part, both serialized by Gson,
 * and toString joins them back into the original text.
 */
package com.prinetec.mercuryscales.data.check

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ClippedString(
    @Expose @SerializedName("textStart") var textStart: String = "",
    @Expose @SerializedName("textEnd") var textEnd: String = "") {
    companion object {
        /**
         * Splits only when clipSize is positive and smaller than the text length. For example,
         * create("abcdef", 4) gives "abcd" and "ef". In every other case the whole text goes to
         * textStart and textEnd is empty.
         */
        fun create(textToClip: String = "", clipSize: Int = 0): ClippedString {
            return if (!textToClip.isNullOrEmpty() && clipSize > 0 && textToClip.length > clipSize)
                textToClip.substring(0, clipSize).also { println("Create ClippedString { \"$it\" , \"${textToClip.substring(clipSize)}\" }") }
                        .let {
                            ClippedString(it, textToClip.substring(clipSize)) }
            else textToClip.also { println("Create ClippedString { \"${textToClip}\" , \"\" }") }.let { ClippedString(it, "") }
        }
    }
    override fun toString(): String = "${textStart}${textEnd}"
}
