/*
 * Interface for local paging repositories that holds the PagingConfig they share, with
 * placeholders for unloaded rows.
 */
package com.prinetec.mercuryscales.data

import androidx.paging.PagingConfig

interface PagingLocalRepository {

    object Parameters {
        private const val INITIAL_LOAD_SIZE = 3000
        private const val PAGE_SIZE = 1000
        /**
         * Paging requires maxSize of at least pageSize plus twice prefetchDistance: 1000 + 2×800 =
         * 2600 ≤ 4000.
         */
        private const val MAX_SIZE = 4000
        private const val PREFETCH_DISTANCE = 800
        private const val ENABLE_PLACEHOLDERS = true
        fun defaultPagingConfig() = PagingConfig(
                pageSize = PAGE_SIZE,
                prefetchDistance = PREFETCH_DISTANCE,
                enablePlaceholders = ENABLE_PLACEHOLDERS,
                initialLoadSize = INITIAL_LOAD_SIZE,
                maxSize = MAX_SIZE
        )
    }

}
