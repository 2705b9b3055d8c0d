package com.prinetec.mercuryscales.data

/**
 * Type converters of ScalesDatabase. Every column is a Long, Int, Double or String, which SQLite
 * stores as is, so none is needed yet.
 */
class Converters
