/*
 * Room entity for category_table; the default id 0 lets Room generate the key.
 */
package com.prinetec.mercuryscales.data.category

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "category_table")
class Category(
        @PrimaryKey(autoGenerate = true)
        val id: Long = 0L,
        val categoryName: String
)
