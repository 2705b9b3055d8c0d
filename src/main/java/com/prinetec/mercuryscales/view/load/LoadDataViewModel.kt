/*
 * Rebuilds the catalogue by clearing categories and goods and inserting fourteen fixed categories,
 * returned as a Completable that the caller subscribes to. The private updateCategories subscribes
 * to that chain itself and fires loadSuccessEvent on success. LoadDataFragment observes that event
 * to notify its host. Other members insert a single named category, or return a Single that waits
 * five seconds and then emits 1.
 */
package com.prinetec.mercuryscales.view.load

import android.util.Log

import androidx.lifecycle.LiveData

import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.category.CategoryDao
import com.prinetec.mercuryscales.data.goods.GoodsDao
import com.prinetec.mercuryscales.utils.SingleLiveEvent
import com.prinetec.mercuryscales.view.base.BaseViewModel

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LoadDataViewModel
constructor( private val categoryDS: CategoryDao, private val goodsDS: GoodsDao) : BaseViewModel() {

    // Mutable backing event, exposed below only as read-only LiveData so that only this view model
    // can emit.
    private val _loadSuccessEvent = SingleLiveEvent<Unit>()
    val loadSuccessEvent: LiveData<Unit>
        get() = _loadSuccessEvent

    fun updateCategories(catName: String) : Completable {
        val category = Category(
                id = 0,
                categoryName = catName
        )
        return categoryDS.insertCategory(category)
    }

    private fun updateCategories() {
        // The chain runs on an IO thread and is observed on the main thread, so the event is
        // emitted from the main thread. The subscription is handed to disposableManager.
        disposableManager.add(
                loadDemoData()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Log.v("TAG222", "is OK")
                            _loadSuccessEvent.call()
                        }, {
                            Log.v("TAG222", "Unable to update category", it)
                        })
        )
    }

    fun loadingXML(folder: String) : Single<Int> {
       // Thread.sleep blocks whichever thread subscribes for 5000 ms before emitting 1, so
       // subscribers should move it off the main thread.
       return Single.create{
           Thread.sleep(5000)
           println("COMPLEATE")
           it.onSuccess(1)
       }
    }

    fun loadDemoData() : Completable {

        val categoriesList: List<Category> = listOf(
                Category(id = 1, categoryName = "Овощи"),
                Category(id = 2, categoryName = "Фрукты"),
                Category(id = 3, categoryName = "Бакалея"),
                Category(id = 4, categoryName = "Колбасы"),
                Category(id = 5, categoryName = "Мясо"),
                Category(id = 6, categoryName = "Салаты"),
                Category(id = 7, categoryName = "Печенье"),
                Category(id = 8, categoryName = "Конфеты"),
                Category(id = 9, categoryName = "Грибы"),
                Category(id = 10, categoryName = "Крупы"),
                Category(id = 11, categoryName = "Сухофрукты"),
                Category(id = 12, categoryName = "Орехи"),
                Category(id = 13, categoryName = "Семечки"),
                Category(id = 14, categoryName = "Чай/кофе")
        )

        // andThen starts each step only after the previous one completes: categories are deleted
        // first, then goods, then the new list is inserted. An error in any step stops the steps
        // after it.
        return categoryDS.deleteAllCategories()
                .andThen(goodsDS.deleteAllGoods())
                .andThen(categoryDS.insertMany(categoriesList))
    }

    interface Callback {
        fun onLoadDatabaseComplete()
    }
}
