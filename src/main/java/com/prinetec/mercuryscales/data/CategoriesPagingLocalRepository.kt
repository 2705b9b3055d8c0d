/*
 * Exposes all admin category cards as an RxJava Flowable of paged data, built by a Pager over the
 * DAO's PagingSource with the shared default config. Each getData call builds a new Pager, so
 * every caller gets its own paging stream.
 */
package com.prinetec.mercuryscales.data

import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.rxjava2.flowable

import com.prinetec.mercuryscales.data.category.CategoryDao
import com.prinetec.mercuryscales.view.setting.database.CategoryAdminCard

import io.reactivex.Flowable

class CategoriesPagingLocalRepository(private val dao: CategoryDao) : PagingLocalRepository {

    fun getData(): Flowable<PagingData<CategoryAdminCard>> =
                    Pager(
                            config = PagingLocalRepository.Parameters.defaultPagingConfig(),
                            pagingSourceFactory = { dao.getAllAdminCategoriesPaging() }
                    ).flowable


    companion object {
        private var INSTANCE: CategoriesPagingLocalRepository? = null
        /**
         * The second null check inside the lock stops two threads that both saw null from creating
         * two instances; a dao passed after the first call is ignored.
         */
        fun getInstance(dao: CategoryDao) =
                INSTANCE ?: synchronized(CategoriesPagingLocalRepository::class) {
                    INSTANCE ?: CategoriesPagingLocalRepository(dao).also {
                        INSTANCE = it
                    }
                }
    }

}
