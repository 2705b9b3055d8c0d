/*
 * Keeps the goods screens' data in a ViewModel, reading and writing goods through GoodsDao. Every
 * operation subscribes to an Rx source on the io scheduler, observes results on the main thread
 * and adds the subscription to disposableManager. List, search and single-good reads publish into
 * LiveData fields for the UI to observe. Code and single-good lookups answer through the IFreeCode
 * and IGoods callbacks, while inserts, updates and deletes only log their outcome.
 * saveGoodWithAutoPic chains a write, a picture-name event and a second write of the pic column.
 */
package com.prinetec.mercuryscales.view.goods.grid

import android.net.Uri
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.prinetec.mercuryscales.data.GoodsPagingLocalRepository
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.data.goods.GoodsDao
import com.prinetec.mercuryscales.utils.SingleLiveEvent
import com.prinetec.mercuryscales.view.base.BaseViewModel

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GoodsViewModel(private val goodsDS: GoodsDao,
                     private val pagingRepository: GoodsPagingLocalRepository) : BaseViewModel() {

    /**
     * Both flags are written only by loadAllGoods and stay false until its first result arrives;
     * "full" means at least 9999 goods, the top of the range getFreeCode searches.
     */
    var isFullGoods: Boolean = false
    var isNotEmptyGoods: Boolean = false

    var lastClickedAdminPosition: Int = 0
    var pickerPicUri: Uri? = null
    var selectedBitmapPath: String? = null

    companion object {
        /**
         * Equals the id that saveGoodWithAutoPic treats as a good not yet inserted.
         */
        const val GOOD_ID = 0L
    }
    interface Callbacks {
        fun onPendingRefreshItem(position: Int)
    }

    private val _sidePanelOpened = MutableLiveData<Boolean>()
    val sidePanelOpened : LiveData<Boolean>
    get() = _sidePanelOpened

    /**
     * Exposed as MutableLiveData, so observers can also write to it; searchGoodsByName fills it.
     */
    val searchResults = MutableLiveData<List<Goods>>()
    private val _goodsLiveData = MutableLiveData<List<Goods>>()
    val goodsLiveData: LiveData<List<Goods>>
        get() = _goodsLiveData
    private val _allGoodsLiveData = MutableLiveData<List<Goods>>()
    val allGoodsLiveData: LiveData<List<Goods>>
        get() = _allGoodsLiveData
    private val _goodLiveData = MutableLiveData<Goods>()
    val goodLiveData: LiveData<Goods>
        get() = _goodLiveData
    private val _picOfGoodLiveData = SingleLiveEvent<String>()
    val picOfGoodLiveData: LiveData<String>
        get() = _picOfGoodLiveData

    var callbacks: Callbacks? = null
    /**
     * Shared instance posted to searchResults whenever the search text is empty.
     */
    val emptyListGoods: List<Goods> = mutableListOf()

    fun reactStateSidePanel(opened: Boolean){
        // Sets the value only when it changes, so observers are not notified again for the same
        // state; the first call always sets it, because the initial value is null.
        if (_sidePanelOpened.value != opened) {
            _sidePanelOpened.value = opened
        }
    }

    /**
     * Integer division by a fixed 200-pixel card width, e.g. 1080 / 200 = 5 columns; any width
     * under 200 gives 0.
     */
    fun recalculateSpanCount(widthPixels: Int) : Int {
        val cardWidth = 200
        return widthPixels / cardWidth
    }

    /**
     * Asks the DAO for the category's goods ordered by "name asc" and replaces goodsLiveData with
     * each list it emits.
     */
    fun loadGoods(categoryId : Long){

        /** всегда добавляем все коннекты  в один DisposableManager*/
        disposableManager.add(
            goodsDS.getGoods(categoryId, "name asc")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.v(TAG, "is OK")
                _goodsLiveData.value = it
                Log.v(TAG, "is OK")
            }, { Log.v(TAG, "Unable to update category", it) })
        )
    }

    fun searchGoodsByName(name: String){

        // An empty query clears the results without touching the database; otherwise the text is
        // wrapped in % for a substring LIKE match, so "milk" becomes "%milk%".
        if(name.isEmpty()) {
            searchResults.value = emptyListGoods
            return
        }

        disposableManager.add(
            goodsDS.searchGoodsByName("%$name%")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    searchResults.value = list
                })
        )
    }

    fun clearGoods(){
        // Posts a fresh empty list, not emptyListGoods.
        _goodsLiveData.value = ArrayList()
    }

    fun loadAllGoods(){

        /** всегда добавляем все коннекты  в один DisposableManager*/
        disposableManager.add(
            goodsDS.getAllGoods()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // With 9999 or more goods, getFreeCode can find no free code in 1..9999.
                isFullGoods = it.size >= 9999
                isNotEmptyGoods = it.isNotEmpty()
                _allGoodsLiveData.value = it
            }, { Log.v("TAG", "Unable to update category", it) }, { })
        )
    }

    /** Возвращаем в callback Interface <IGoods> запрошенный товар*/
    interface IGoods {
        fun result(goods: Goods)
    }

    /** Возвращаем в callback Interface <IFreeCode> свободный код пищевой продукции или признак занятости кода*/
    interface IFreeCode {
        fun result(code: Int)
    }

    /**
     * Looks the code up by articul; the callback gets 0 when no good has it and 1 when one does.
     */
    fun getProductByCode(id : Int, event: IFreeCode){
        disposableManager.add(
            goodsDS.getGoodsByArticul(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if(it == null) event.result(0) // Если Код = 0 то свободен
                    else event.result(1) // Если Код = 1 уже занят
                }, {
                    // A failed lookup is also reported as 0, the same answer as a free code.
                    event.result(0)
                    it.printStackTrace()
                })
        )
    }

    /**
     * Finds the smallest unused code in 1..9999. Codes [3, 1, 2, 5] sort to [1, 2, 3, 5], so 4 is
     * returned. When every code in the range is taken, the callback is never called.
     */
    fun getFreeCode(event: IFreeCode){
        disposableManager.add(
            goodsDS.getAllGoodsCode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({list ->
                    val mutList: IntArray = list.map { it.code }.toIntArray()
                    mutList.sort()
                    if(mutList.isEmpty()){
                        event.result(1) // список кодов пуст, возвращаем первый код
                    } else {
                        (1..9999).forEach {
                            if (!mutList.contains(it)) {
                                event.result(it) // выйдет первый же свободный
                                // Leaves the lambda, so only the first free code is reported.
                                return@subscribe
                            }
                        }
                    }
                })
        )
    }

    /**
     * Delegates to GoodsPagingLocalRepository.invalidate; no other method here uses the paging
     * repository.
     */
    fun invalidate(){
        pagingRepository.invalidate()
    }

    /**
     * The callback runs only on success; an error is swallowed and nothing is reported.
     */
    fun getGood(id: Long, event: IGoods){
        disposableManager.add( goodsDS.getGoodsByIdSingle(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({result ->
                event.result(result)
            }, {})
        )
    }

    /**
     * Publishes the loaded good on goodLiveData; errors are only logged.
     */
    fun loadGood(id: Long){
        /** всегда добавляем все коннекты  в один DisposableManager*/
        disposableManager.add(
            goodsDS.getGoodsByIdSingle(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    _goodLiveData.value = it
                    Log.e(TAG, "Good loading is OK")
                }, { Log.e(TAG, "Error Good loading", it) })
        )
    }

    /**
     * Inserts a Goods with id 0. Despite the name, pic defaults to "" but any value passed is
     * stored.
     */
    fun insertGoodWithoutPic(name: String, idCategory : Long, pic : String = "", barCode: Long, code : Int, price : Double, madeDate : Long, validDate : Long){
        disposableManager.add(
            goodsDS.insertGoods(Goods(0L, name, idCategory, pic, barCode, code, price, madeDate, validDate))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.e(TAG, "== insertGoodWithoutPic SUCCESS ==")
                }, { Log.e(TAG, "Unable to insertGoodWithoutPic", it) })
        )
    }

    /**
     * Saves the good with a picture named after its id ("<id>.png", as XmlToDatabase and
     * ProductFragment name them); a new good (id 0) is inserted first to get its id. The name is
     * posted on picOfGoodLiveData, whose observer writes the chosen image under it, and then stored
     * in the good.
     */
    fun saveGoodWithAutoPic(id: Long, name: String, idCategory : Long, barCode: Long, code : Int, price : Double, madeDate : Long, validDate : Long){
        // A new good gets an empty pic at first, because its id is unknown until insertGood
        // returns it. For an update with id 42, the pic is "42.png" at once, and the update's
        // Completable becomes a Single emitting 42. The picture name is set on picOfGoodLiveData
        // on the main thread, then the chain moves back to io to write the pic column. For a new
        // good given id 7, "7.png" is posted before updateGoodWithPic stores it.
        val good = Goods(id, name, idCategory, if (id == 0L) "" else "$id.png", barCode, code, price, madeDate, validDate)
        disposableManager.add(
            (if (id == 0L) goodsDS.insertGood(good) else goodsDS.updateGood(good).toSingleDefault(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { _picOfGoodLiveData.value = "$it.png" }
                .observeOn(Schedulers.io())
                .flatMapCompletable { goodsDS.updateGoodWithPic(it, "$it.png") }
                .subscribe({
                    Log.e(TAG, "== saveGoodWithAutoPic SUCCESS ==")
                }, { Log.e(TAG, "Unable to saveGoodWithAutoPic", it) })
        )
    }

    /**
     * Writes every field, pic included; a caller that omits pic stores "" over any existing
     * picture name.
     */
    fun updateGoods(id: Long, name: String, idCategory : Long, pic: String = "", barCode: Long, code : Int, price : Double, madeDate : Long, validDate : Long){
        // Update
        disposableManager.add(
            goodsDS.updateGood(Goods(id,name,idCategory,pic,barCode, code,price,madeDate, validDate))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // TODO NOTE Alert: "Товар изменен и сохранён"
                    Log.e(TAG, "== updateGoodWithoutPic SUCCESS ==")
                }, {
                    // TODO NOTE Alert: "Ошибка изменения или отмена изменения товара"
                    Log.e(TAG, "Unable to updateGoodWithoutPic", it)
                })
        )
    }

    fun updateGoodWithoutPic(id: Long, name: String, idCategory : Long, pic: String = "", barCode: Long, code : Int, price : Double, madeDate : Long, validDate : Long){

        // Обновляем только товар без картинки
        if(pic != "") {
            Log.e(TAG, "::: FAIL : Attempt to update a Good with pic // updateGoodWithoutPic  :::")
            return
        }

        disposableManager.add(
            goodsDS.updateGood(Goods(id, name, idCategory, "", barCode, code, price, madeDate, validDate))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // TODO NOTE Alert: "Товар изменен и сохранён"
                    Log.e(TAG, "== updateGoodWithoutPic SUCCESS ==")
                }, {
                    // TODO NOTE Alert: "Ошибка изменения или отмена изменения товара"
                    Log.e(TAG, "Unable to updateGoodWithoutPic", it)
                })
        )
    }

    /**
     * Reuses the bulk delete with a one-element list.
     */
    fun removeById(id: Long){
        disposableManager.add(
            goodsDS.deleteSeveralGoods(listOf(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.e(TAG, "Goods $id removing is OK")
                }, { Log.e(TAG, "Error Goods $id removing", it) })
        )
    }

    fun removeAllGoods(){
        disposableManager.add(
            clearAllGoods()
            .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.e(TAG, "All Goods removing is OK")
                }, { Log.e(TAG, "Error all Goods removing", it) })
        )
    }

    /**
     * throwOffSequenceGoods runs only after deleteAllGoods completes. If the deletion fails, the
     * second step is skipped and the error reaches removeAllGoods' error handler.
     */
    private fun clearAllGoods(): Completable = goodsDS.deleteAllGoods().andThen(goodsDS.throwOffSequenceGoods())

    /**
     * The id list is passed to the DAO as given, whether empty or holding duplicates.
     */
    fun removeSeveralGoods(idsToDelete: List<Long>){
        disposableManager.add(
            goodsDS.deleteSeveralGoods(idsToDelete)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.e(TAG, "Several Goods removing is OK")
                }, { Log.e(TAG, "Error several Goods removing", it) })
        )
    }
}
