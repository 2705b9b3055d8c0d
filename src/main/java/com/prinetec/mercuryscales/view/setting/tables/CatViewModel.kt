/*
 * Runs category reads and writes through CategoryDao with RxJava, doing the work on the io
 * scheduler and delivering results on the main thread. Each subscription is added to
 * disposableManager. Every piece of state is a pair: a private MutableLiveData written here and a
 * read-only LiveData getter that the UI observes. The save route, the loaded detail and the add
 * and update successes are posted, so callers may trigger them from any thread. Failures are only
 * logged, and no success event is posted for them.
 */
package com.prinetec.mercuryscales.view.setting.tables

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.category.CategoryDao
import com.prinetec.mercuryscales.view.base.BaseViewModel
import com.prinetec.mercuryscales.view.setting.database.CategoryAdminCard
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CatViewModel(private val categoryDao: CategoryDao) : BaseViewModel() {


    private val _routeEvent = MutableLiveData<Boolean>()
    private val _categoriesAdminLiveData = MutableLiveData<List<CategoryAdminCard>>()
    private val _categoryAddSuccess = MutableLiveData<Unit>()
    private val _detailDataEvent = MutableLiveData<CategoryAdminCard>()
    private val _categoryUpdateSuccess = MutableLiveData<Unit>()



    // Events are handled by the fragment only while this flag is set
    var isInit : Boolean = false


    val routeEvent : LiveData<Boolean> get() = _routeEvent
    /**
     * isCreate is passed on unchanged: true makes the form insert a new category, and false makes
     * it update the one shown.
     */
    fun routeSave(isCreate: Boolean){
        this._routeEvent.postValue(isCreate)
    }


    val categoriesAdminLiveData : LiveData<List<CategoryAdminCard>> get() = _categoriesAdminLiveData

    val categoryAddSuccess: LiveData<Unit> get() = _categoryAddSuccess

    val detailDataEvent: LiveData<CategoryAdminCard> get() = _detailDataEvent

    val categoryUpdateSuccess: LiveData<Unit> get() = _categoryUpdateSuccess

    fun defaultDataSet(data: CategoryAdminCard) {
        _detailDataEvent.postValue(data)
    }


    /**
     * Unlike the other results, this one is assigned with value, which works because observeOn has
     * already moved delivery to the main thread.
     */
    fun loadAllCategoriesItemUI() {
        disposableManager.add(
            categoryDao.getAllCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ categories ->
                    this._categoriesAdminLiveData.value = categories
                }, {
                    Log.v(TAG, "Load all CategoriesItemUI is FAIL", it)
                })
        )
    }


    fun saveCategory(name: String) {
        // The id is always 0 here, while updateCategory passes the id that is already shown.
        val cat = Category(0, name)
        disposableManager.add(
            categoryDao.insertCategory(cat)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    _categoryAddSuccess.postValue(Unit)
                }, {
                    Log.e(TAG, "Error Category saving", it)
                })
        )
    }

    fun updateCategory(id: Long, name: String) {
        val cat = Category(id, name)
        disposableManager.add(
            categoryDao.updateCategory(cat)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    _categoryUpdateSuccess.postValue(Unit)
                }, {
                    Log.e(TAG, "Error Category updating", it)
                })
        )
    }


}
