/*
 * Room access to counting presets. all() re-emits the full list whenever the table changes, insert
 * returns the new row id, and removeAt deletes the row with the given _id.
 */
package com.prinetec.mercuryscales.data.other

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface CountingPresetDao {

    @Transaction
    @Query("select * from counting_preset")
    fun all(): Flowable<List<CountingPreset>>

    @Insert
    fun insert(preset: CountingPreset): Single<Long>

    @Query("delete from counting_preset where _id = :id")
    fun removeAt(id: Int): Completable

}
