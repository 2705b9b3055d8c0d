/*
 * Reads and writes the one category whose id is fixed at CATEGORY_ID, 0, calling the DAO directly
 * with no caching.
 */
package com.prinetec.mercuryscales.data.category

import androidx.lifecycle.ViewModel
import io.reactivex.Completable
import io.reactivex.Flowable

class CategoryViewModel(private val dataSource : CategoryDao): ViewModel() {
    companion object {
        const val CATEGORY_ID = 0
    }
    fun categoryName() : Flowable<String> {
        // Each emitted Category is reduced to its name; nothing is emitted while no row has id 0.
        return dataSource.getCategoryById(CATEGORY_ID.toLong()).map {
            return@map it.categoryName
        }
    }

    fun updateCategories(catName: String) : Completable{
        val category = Category(CATEGORY_ID.toLong(), catName)
        return dataSource.insertCategory(category)
    }
}
