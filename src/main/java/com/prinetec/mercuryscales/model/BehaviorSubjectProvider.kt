package com.prinetec.mercuryscales.model

import io.reactivex.subjects.BehaviorSubject

/**
 * используется как интерфейс к реактивному фреймворку(Rx)
 * для того чтобы наименовать класс - реализатор который
 * будет обеспечивать готовность данных к распределению их всем потребителям
 */
interface BehaviorSubjectProvider<T> {
    /**
     * A BehaviorSubject replays its latest value to each new subscriber.
     */
    val behaviorSubject: BehaviorSubject<T>
    /**
     * Takes a value of type T, not a subject.
     */
    fun setBehaviorSubject(value: T)
}
