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

/**
 * Replaces all categories and goods with a fixed demo category list, through the two DAOs.
 */
class LoadDataViewModel
constructor( private val categoryDS: CategoryDao, private val goodsDS: GoodsDao) : BaseViewModel() {

    private val _loadSuccessEvent = SingleLiveEvent<Unit>()
    val loadSuccessEvent: LiveData<Unit>
        get() = _loadSuccessEvent

    fun updateCategories(catName: String) : Completable {
        val category = Category(
                id = 0,
                name = catName
        )
        return categoryDS.insertCategory(category)
    }

    private fun updateCategories() {
        getDisposableManager().add(
                loadDemoData()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Log.v("TAG222", "is OK")
                            // Raised only after the whole delete-and-insert chain completes; a
                            // failure is only logged.
                            _loadSuccessEvent.call()
                        }, {
                            Log.v("TAG222", "Unable to update category", it)
                        })
        )
    }

    fun loadingXML(folder: String) : Single<Int> {
       return Single.create{
           Thread.sleep(5000)
           println("COMPLEATE")
           it.onSuccess(1)
       }
    }

    fun loadDemoData() : Completable {

        // Ids are fixed at 1 to 14, so every reload produces the same ids.
        val categoriesList: List<Category> = listOf(
                Category(id = 1, name = "Овощи"),
                Category(id = 2, name = "Фрукты"),
                Category(id = 3, name = "Бакалея"),
                Category(id = 4, name = "Колбасы"),
                Category(id = 5, name = "Мясо"),
                Category(id = 6, name = "Салаты"),
                Category(id = 7, name = "Печенье"),
                Category(id = 8, name = "Конфеты"),
                Category(id = 9, name = "Грибы"),
                Category(id = 10, name = "Крупы"),
                Category(id = 11, name = "Сухофрукты"),
                Category(id = 12, name = "Орехи"),
                Category(id = 13, name = "Семечки"),
                Category(id = 14, name = "Чай/кофе")
        )

        // Deletes run before the insert, so the fixed ids go into emptied tables; if any step
        // errors, andThen skips the rest and the error reaches the subscriber.
        val updateDataComplete = categoryDS.deleteAllCategories()
                .andThen(goodsDS.deleteAllGoods())
                .andThen(categoryDS.insertMany(categoriesList))

        return updateDataComplete
    }

    interface Callback {
        fun onLoadDatabaseCompleate()
    }
}
