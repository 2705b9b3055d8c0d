/*
 * Exposes the name of the goods row with _id 0 as a Flowable, mapping each emitted Goods to its
 * name.
 */
package com.prinetec.mercuryscales.data.goods

import androidx.lifecycle.ViewModel

import io.reactivex.Flowable

class GoodsRoomViewModel(private val dataSource: GoodsDao) : ViewModel()  {

	companion object {
		const val GOODS_ID = 0
	}

	fun goodsData(): Flowable<String> {
		return  dataSource.getGoodsById(GOODS_ID.toLong())
			.map { goods: Goods -> goods.name }
	}
}
