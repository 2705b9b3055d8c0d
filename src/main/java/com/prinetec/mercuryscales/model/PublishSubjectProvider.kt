package com.prinetec.mercuryscales.model

import io.reactivex.subjects.PublishSubject

/**
 * Этот интерфейс использую как интерфейс к реактивному фреймворки
 *   для того чтобы наименовать класс - пуллишера
 */
interface PublishSubjectProvider<T> {
    /**
     * A PublishSubject delivers only items emitted after a subscriber joins.
     */
    fun getPublishSubject(): PublishSubject<T>
    fun setPublishSubject(value: T)
}
