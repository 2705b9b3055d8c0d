/*
 * Shared pixel size for item pictures.
 */
package com.prinetec.mercuryscales.utils

const val picItemSizePixels = 72
