/*
 * Declares an enum with no constants, each taking text and pic.
 */
package com.prinetec.mercuryscales.data

enum class Messages(text: String, pic: Int) {

}
