/*
 * Backs the category screens with Room-style DAO calls wrapped in RxJava chains that run on the io
 * scheduler and deliver on the main thread, where they fill LiveData fields or call the
 * InternalEvents listener. Every subscription is handed to disposableManager from BaseViewModel.
 * Product search by code keeps selectedProduct and the search event in step, and clearing or
 * failing emits null. Deletions chain category removal before goods removal with andThen, so goods
 * are removed only once the first step completes. Callers must assign internalEvents and
 * externalEvents before invoking the methods that report through them, or those results are
 * silently dropped.
 */
package com.prinetec.mercuryscales.view.categories

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.rxjava2.cachedIn

import com.prinetec.mercuryscales.data.CategoriesPagingLocalRepository
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.category.CategoryDao
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.data.goods.GoodsDao
import com.prinetec.mercuryscales.utils.SingleLiveEvent
import com.prinetec.mercuryscales.view.base.BaseViewModel
import com.prinetec.mercuryscales.view.setting.database.CategoryAdminCard

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Takes the DAOs, settings and paging repository as constructor arguments, so the data sources can
 * be swapped when the view model is built.
 */
class CategoriesViewModel(
    private val categoryDao: CategoryDao,
    private val goodsDS: GoodsDao,
    private val settings: Settings,
    private val pagingRepository: CategoriesPagingLocalRepository
) : BaseViewModel() {

    companion object {
        const val CATEGORY_ID = 0L
        /**
         * Only isProductCodeLength reads this: a typed code of length 4 such as "0123" passes and
         * "123" does not.
         */
        const val PRODUCT_CODE_LENGTH = 4
    }

    private val _categoriesLiveData = MutableLiveData<List<Category>>()
    val categoriesLiveData: LiveData<List<Category>> = _categoriesLiveData

    /**
     * A null value here means no product is chosen, whether the search failed, the code was empty
     * or the choice was cleared.
     */
    private val _searchProductByCodeEvent = SingleLiveEvent<Goods>()
    val searchProductByCodeEvent: LiveData<Goods> = _searchProductByCodeEvent

    val categoriesWithCount = MutableLiveData<List<CategoryAdminCard>>()

    private val _categoryAdminLiveData = MutableLiveData<Category>()
    val categoryAdminLiveData : LiveData<Category> = _categoryAdminLiveData

    private val _controlTareUiEvent = MutableLiveData<Boolean>()
    val controlTareUiEvent : LiveData<Boolean> = _controlTareUiEvent

    private val _pagingCategoriesAdminLiveData = MutableLiveData<PagingData<CategoryAdminCard>>()

    val pagingCategoriesAdminLiveData : LiveData<PagingData<CategoryAdminCard>> = _pagingCategoriesAdminLiveData

    /**
     * Both listeners are nullable and called with ?., so while they are unset the counts, matched
     * ids and dialog or category callbacks are dropped.
     */
    var internalEvents: InternalEvents? = null
    var externalEvents: ExternalEvents? = null
    var isNotEmptyCategories = false
    var isFullCategories = false

    val onSelectProduct = SingleLiveEvent<Goods>()

    /**
     * Mirrors the last value sent to the search event, so screens can read the current choice
     * without observing.
     */
    var selectedProduct: Goods? = null

    interface InternalEvents {
        fun onEnsureDbDialogsDismissed()
        fun onLoadCount(count: Int)
        fun onLoadMatchesIds(ids: List<Long>)
        fun onHideProgress()
    }

    interface ExternalEvents {
        fun onCheckCategory(id: Long)
    }

    /**
     * onSelectProduct is set synchronously, so this must run on the main thread, while the search
     * event is posted and reaches observers later.
     */
    fun selectProductMain(product: Goods?) {
        selectedProduct = product
        onSelectProduct.value = selectedProduct
        _searchProductByCodeEvent.postValue(product)
    }

    /**
     * Returns true as soon as a lookup starts, not when a product is found; the outcome arrives
     * later through searchProductByCodeEvent. The code must parse as an Int, so "0042" looks up 42
     * and a non-digit string throws from toInt before any query.
     */
    fun trySearchByCode(code: String): Boolean {

        var result = true
        if (code.isNotEmpty()) {
            disposableManager.add(goodsDS.getGoodsByArticul(code.toInt()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { goods ->
                        println(">>>:::rig")
                        selectedProduct = goods
                        _searchProductByCodeEvent.value = goods
                        Log.v("TAG222", "is OK")
                    },
                    {
                        println(">>>:::err")
                        // An error is handled like no match: the choice is cleared and observers
                        // get null.
                        selectedProduct = null
                        _searchProductByCodeEvent.value = null
                    })
            )
        } else {
            println(">>xx>:::asdasd")
            selectedProduct = null
            // Empty input skips the query entirely and returns false, so the caller knows at once
            // that nothing was searched.
            _searchProductByCodeEvent.postValue(null)
            result = false
        }

        return result
    }

    fun clearChosenProduct() {

        println(">>>:::clear-r-r")
        selectedProduct = null
        _searchProductByCodeEvent.postValue(null)
    }

    fun isProductCodeLength(length: Int): Boolean {
        return length == PRODUCT_CODE_LENGTH
    }

    /**
     * Each emission from getAllWithCount replaces the whole list in categoriesWithCount.
     */
    fun loadCategoriesWithCount(){
        disposableManager.add(
            categoryDao.getAllWithCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list ->
                    categoriesWithCount.value = list
                }
        )
    }

    /**
     * Each emitted list replaces the previous one; errors are only logged, so the LiveData keeps
     * its last list.
     */
    fun loadCategories() {
        disposableManager.add(
            categoryDao.getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { list ->
                        _categoriesLiveData.value = list
                        Log.v("TAG222", "is OK")
                    },
                    { err ->
                        Log.v("TAG222", "Unable to update category", err)
                    },
                    {
                    }
                )
        )
    }

    /**
     * Fills the admin LiveData with one category; on failure the previous category stays in place.
     */
    fun loadCategory(id: Long) {
        disposableManager.add(
        categoryDao.getCategoryByIdSingle(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                _categoryAdminLiveData.value = it
                Log.v(TAG, "Load category with id = $id is OK" )
            }, {
                Log.v(TAG, "Load category with id = $id is FAIL", it)
            })
        )
    }

    /**
     * cachedIn(viewModelScope) keeps the loaded pages for the lifetime of this view model, so a
     * new observer reuses them instead of reloading from the repository.
     */
    fun loadCategoriesPaging() {
        System.out.println("fun loadCategoriesPaging::")
        disposableManager.add(
            pagingRepository.getData()
            .cachedIn(viewModelScope)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                Log.d(TAG, "loadCategoriesPaging1:: SUCCESSFULLY")
                // Each observer (DatabaseSettingFragment and its categories tab) gets every PagingData.
                _pagingCategoriesAdminLiveData.value = it
            }, {
                Log.e(TAG, "loadCategoriesPaging:: FAIL")
            })
        )
    }

    ////////////remove EVERYTHING !!!
    fun removeAllCategories() {
        // Runs the chained wipe from clearDB; the outcome is only logged, no LiveData or listener
        // is notified.
        disposableManager.add(
            clearDB()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ( {
                    Log.e(TAG, "All Database removing is OK")
                }, {
                    Log.e(TAG, "Error all Database removing", it)
                })
        )
    }

    fun updateCategory(cat: Category) {
        disposableManager.add(
            categoryDao.updateCategory(cat)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
            }, {
            })
        )
    }

    /**
     * Goods of the category are deleted through goodsDS only after the category row is deleted;
     * both outcomes are ignored by the empty handlers.
     */
    fun deleteCategory(id: Long) {
        disposableManager.add(
            categoryDao.deleteSeveralCategories(arrayListOf(id))
            .andThen( goodsDS.deleteProductsByCategory(arrayListOf(id)) )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
            }, {
            })
        )
    }

    /**
     * Insert result and errors are both ignored, so observers learn of the new row only through
     * the DAO streams they already watch.
     */
    fun insertCategory(cat: Category) {
        disposableManager.add(
            categoryDao.insertCategory(cat)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
            },{
            })
        )
    }

    /**
     * Steps run strictly in order (categories, goods, then throwOffSequenceAll), and an error in
     * one step skips the rest.
     */
    private fun clearDB() : Completable {
        return  categoryDao.deleteAllCategories()
            .andThen(categoryDao.deleteAllGoodsToo())
            .andThen(categoryDao.throwOffSequenceAll())
    }

    /**
     * Categories are inserted before goods, and the goods insert starts only after the categories
     * insert completes.
     */
    private fun reloadDB(cs: List<Category>, gs: List<Goods>) : Completable {

        return categoryDao.insertMany(cs).andThen(goodsDS.insertMany(gs))
    }

    //////////remove categories
    fun removeSeveralCategories(idsToDelete: List<Long>) {
        // Unlike deleteCategory, the goods are removed through
        // categoryDao.deleteGoodsOfCategories, for all the given ids in one call.
        disposableManager.add(
            categoryDao.deleteSeveralCategories(idsToDelete)
                .andThen(categoryDao.deleteGoodsOfCategories(idsToDelete))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ( {
                    Log.e(TAG, "Several Categories removing is OK")
                }, {
                    Log.e(TAG, "Error several Categories removing", it)
                })
        )
    }

    //////////count goods in category
    fun goodsCountOfCategories(idsCategories: List<Long>) {
        // The single count for all given categories is handed to internalEvents.onLoadCount; on
        // error nothing is reported to the listener.
        disposableManager.add(
            categoryDao.goodsCountOfCategories(idsCategories)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { count ->
                internalEvents?.onLoadCount(count)
                Log.e(TAG, "Goods count of categories is received OK")
            }, {
                Log.e(TAG, "Error receiving goods count of categories", it )
            })
        )
    }

    ///check the category field
    fun checkExistingName(name: String) {
        // The matched id list is forwarded as is to onLoadMatchesIds, leaving the decision about a
        // clashing name to the listener.
        disposableManager.add(
            categoryDao.getExistingIdsByName(name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { matchedIds ->
                Log.e(TAG, "Success loading ids by category name -- ${matchedIds.size}" )

                internalEvents?.onLoadMatchesIds(matchedIds)
            }, {
                Log.e(TAG, "Error of loading ids by category name", it)
            })
        )
    }

    /**
     * Reads the flag from settings on every call rather than caching it.
     */
    fun prefTareFlag() = settings.getPrefTareFlag()

    fun controlTareButtonUI() {
        // Uses value, so it must be called on the main thread.
        _controlTareUiEvent.value = prefTareFlag()
    }

    fun checkCategory(id: Long) {
        // Only forwards the id to the external listener; nothing is loaded here.
        externalEvents?.onCheckCategory(id)
    }

    fun ensureDbDialogsDismissed() {
        // Delegates to the internal listener, and does nothing while it is unset.
        internalEvents?.onEnsureDbDialogsDismissed()
    }
}
