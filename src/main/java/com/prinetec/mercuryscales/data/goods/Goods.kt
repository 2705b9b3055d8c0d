/*
 * Maps one row of the fgoods table to a Room entity. An id of 0 lets Room assign a new key on
 * insert, and fcategory holds the id of the row's category.
 */
package com.prinetec.mercuryscales.data.goods

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "fgoods")
class Goods (
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Long = 0L,
    @ColumnInfo(name = "gname") val name: String,
    @ColumnInfo(name = "fcategory") val idCategory: Long,
    @ColumnInfo(name = "gpic")  val pic: String,
    @ColumnInfo(name = "gbarcode") val barCode: Long,
    @ColumnInfo(name = "gcode") val code: Int,
    @ColumnInfo(name = "gprice") val price: Double,
    @ColumnInfo(name = "gmade") val madeDate: Long,
    @ColumnInfo(name = "gvalid") val validDate: Long)
