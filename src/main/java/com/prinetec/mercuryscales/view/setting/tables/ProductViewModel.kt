/*
 * Backs the product table screens by exposing paged goods, single-shot events and the product
 * being edited, and by turning form text into values. isValidGoodFields checks the form text.
 * currentMadeDate and currentValidDate parse the same D.M.YYYY text with split and toInt, so they
 * parse without throwing only what validation has accepted. loadGoodsPaging feeds
 * pagingGoodsAdminLiveData.
 */
package com.prinetec.mercuryscales.view.setting.tables

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.rxjava2.PagingRx

import com.prinetec.mercuryscales.data.GoodsPagingLocalRepository
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.data.goods.GoodsDao
import com.prinetec.mercuryscales.utils.SingleLiveEvent
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.view.base.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ProductViewModel(
    private val goodsDS: GoodsDao,
    private val pagingRepository: GoodsPagingLocalRepository
) : BaseViewModel() {

    private val _routeEventProduct = MutableLiveData<Boolean>()
    val routeEventProduct: LiveData<Boolean> get() = _routeEventProduct


    var isInit = false

    /**
     * Filled only by loadGoodsPaging, on the main thread, with each new PagingData snapshot.
     */
    private val _pagingGoodsAdminLiveData = MutableLiveData<PagingData<Goods>>()
    val pagingGoodsAdminLiveData: LiveData<PagingData<Goods>> get() = _pagingGoodsAdminLiveData

    private val _productAddSuccess = SingleLiveEvent<Unit>()
    val productAddSuccess: LiveData<Unit> get() = _productAddSuccess

    private val _detailDataEvent = SingleLiveEvent<Goods>()
    val detailDataEvent: LiveData<Goods> get() = _detailDataEvent

    private val _productUpdateSuccess = SingleLiveEvent<Unit>()
    val productUpdateSuccess: LiveData<Unit> get() = _productUpdateSuccess


    private val _picOfGoodLiveData = SingleLiveEvent<String>()
    val picOfGoodLiveData: LiveData<String> get() = _picOfGoodLiveData


    private val _errorEventLiveData = SingleLiveEvent<String>()
    val errorEventLiveData: LiveData<String> get() = _errorEventLiveData


    /**
     * Plain holder with no events: getCurProduct returns whatever setCurProduct last stored, and
     * null until then.
     */
    private var curProduct: Goods? = null

    fun getCurProduct(): Goods? {
        return curProduct
    }

    fun setCurProduct(product:Goods?) {
        this.curProduct = product
    }



    /**
     * Same DAO instance passed in as goodsDS, handed out by getMGoods.
     */
    private val mGoods: GoodsDao = goodsDS


    fun getMGoods(): GoodsDao {
        return mGoods
    }


    fun defaultDataSet(data: Goods?) {
        // postValue lets this be called off the main thread; a null product emits nothing.
        if (data != null) _detailDataEvent.postValue(data)
    }

    /**
     * Blank input yields 0. Otherwise s is D.M.YYYY split at the dots, as isValidGoodFields
     * accepts it: "05.03.2021" and "5.3.2021" give day 5, month 3, year 2021. Non-numeric text
     * throws.
     */
    fun currentMadeDate(s: String): Long {
        return if(s.isBlank()) {
            0
        } else {
            var utils = Utils()
            val d = s.split(".")
            val day = d[0].toInt()
            val month = d[1].toInt()
            val year = d[2].toInt()

            utils.formatDate(day, month, year)

        }

    }


    /**
     * Returns -1 when notLimited and ignores s. Otherwise s is read as in currentMadeDate, and
     * blank s throws.
     */
    fun currentValidDate(notLimited: Boolean, s: String): Long {
        var date = -1L

        if (notLimited) {
            // no expiry limit: date stays -1
        }
        else{
            var utils = Utils()
            val d = s.split(".")
            val day = d[0].toInt()
            val month = d[1].toInt()
            val year = d[2].toInt()

            date = utils.formatDate(day, month, year)
        }
        return date
    }


    fun loadGoodsPaging() {

        // cachedIn ties the cached paging stream to viewModelScope, so loaded pages outlive
        // configuration changes and stop with the ViewModel. observeOn the main thread is needed
        // because setValue must run there. Each call adds one more subscription to
        // disposableManager.
        disposableManager.add(
            PagingRx
                .cachedIn(pagingRepository.getData(), viewModelScope)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { data ->

                    _pagingGoodsAdminLiveData.setValue(data)

                })
    }

    fun isValidGoodFields(
        name: String,
        idCategory: Long,
        pic: String = "",
        barCode: Long,
        code: Int,
        price: String,
        madeDate: String,
        validDate: String,
        isNoLimit: Boolean,
    ):String{
        // Collects one message per failed check, each ending in a newline; an empty string means
        // every check passed.
        var result ="" ;

        if(name.isBlank()) {result += "НАИМЕНОВАНИЕ не может быть пустым\n"}


        // -1 marks that no category was chosen.
        if(idCategory == -1L) {result += "Выберите КАТЕГОРИЮ товара\n"}


        // 0 is read as an unset code; other values outside 1..9999, such as 10000 or -5, get the
        // range message instead.
        if(code == 0) result += "КОД товара не может быть пустым\n"
        else{
            if(!(1 <= code && code < 10_000)) result += "КОД должен быть в диапазоне от 1 до 9999\n"
        }

        if(price.isBlank()) {result += "Не указана ЦЕНА товара\n"}


        if(madeDate.isBlank())
        { result += "Не указана ДАТА ИЗГОТОВЛЕНИЯ\n" }
        else{
            // Anchored pattern for D.M.YYYY with optional leading zeros: "5.3.2021" and
            // "31.12.2021" pass, while "32.1.2021" and "1.13.2021" fail.
            val regex = "^(0?[1-9]|[12][0-9]|3[01])[.](0?[1-9]|1[012])[.]\\d{4}\$".toRegex()
            if(!regex.containsMatchIn(madeDate)) result += "Формат ДАТЫ ИЗГОТОВЛЕНИЯ не совпадает с ДД.ММ.ГГГГ\n"
        }

        // When isNoLimit is true, validDate is not checked at all, matching currentValidDate
        // returning -1 for the same flag.
        if(isNoLimit) { } // no expiry limit: there is no date to check
        else if(validDate.isBlank())
        { result += "Не указан ГОДЕН ДО\n" }
        else{
            val regex = "^(0?[1-9]|[12][0-9]|3[01])[.](0?[1-9]|1[012])[.]\\d{4}\$".toRegex()
            if(!regex.containsMatchIn(validDate)) result += "Формат ГОДЕН ДО не совпадает с ДД.ММ.ГГГГ\n"
        }

        return result
    }
}
