/*
 * Room entity for counting_preset: a named preset holding a weight, where an id of 0 lets Room
 * generate the key.
 */
package com.prinetec.mercuryscales.data.other

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "counting_preset")
class CountingPreset(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Long = 0L,
    @ColumnInfo(name = "preset_text") val name: String,
    @ColumnInfo(name = "preset_weight") val weight: Double
)
