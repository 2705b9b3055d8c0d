/*
 * Pages all goods from the DAO as an RxJava Flowable through a Pager with the shared default
 * config, keeping the latest PagingSource so invalidate can force a reload. One instance is kept
 * in the companion and created on first call under a lock.
 */
package com.prinetec.mercuryscales.data

import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.rxjava2.flowable

import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.data.goods.GoodsDao

import io.reactivex.Flowable

class GoodsPagingLocalRepository(private val dao: GoodsDao) : PagingLocalRepository {

    var src: PagingSource<Int, Goods>? = null

    fun getData(): Flowable<PagingData<Goods>> =
                    Pager(
                            config = PagingLocalRepository.Parameters.defaultPagingConfig(),
                            pagingSourceFactory = { dao.getAllGoodsPaging().also { src = it } }
                    ).flowable

    companion object {
        private var INSTANCE: GoodsPagingLocalRepository? = null
        fun getInstance(dao: GoodsDao) =
                INSTANCE ?: synchronized(CategoriesPagingLocalRepository::class) {
                    INSTANCE ?: GoodsPagingLocalRepository(dao).also {
                        INSTANCE = it
                    }
                }
    }

    fun invalidate(){
        // Does nothing until the Pager has created a source, since src is null until then.
        src?.invalidate()
    }


}
