/*
 * Holds the current weighing mode in one app-wide reactive subject and routes each weight
 * calculation to it. Callers push a Mode through setBehaviorSubject. Each calculate or compare
 * call reads the latest value and delegates only when it is the matching Mode subtype; otherwise
 * it returns a fixed error result.
 */
package com.prinetec.mercuryscales.model.domain

import com.prinetec.mercuryscales.model.BehaviorSubjectProvider
import com.prinetec.mercuryscales.model.mode.Mode
import com.prinetec.mercuryscales.model.mode.compare.CompareModeFunctionality
import com.prinetec.mercuryscales.model.mode.compare.CompareResult
import com.prinetec.mercuryscales.model.mode.count.CountModeFunctionality
import com.prinetec.mercuryscales.model.mode.percent.PercentModeFunctionality
import com.prinetec.mercuryscales.model.mode.simple.SimpleModeFunctionality

import io.reactivex.subjects.BehaviorSubject

class ModeManager private constructor():
    SimpleModeFunctionality,
    CountModeFunctionality,
    CompareModeFunctionality,
    PercentModeFunctionality,
    BehaviorSubjectProvider<Mode> {

    /**
     * Replays the latest mode to new subscribers; its value stays null until the first
     * setBehaviorSubject call.
     */
    override val behaviorSubject: BehaviorSubject<Mode> = BehaviorSubject.create()
    override fun setBehaviorSubject(obj: Mode) { behaviorSubject.onNext(obj) }

    /**
     * Returns -1 when no mode is set or the current mode is not a count mode, unlike the 0 a count
     * mode returns for unusable inputs.
     */
    override fun calculateCount(weight: Double): Int = behaviorSubject.value?.let { if (it is Mode.CountModeImpl) it.calculateCount(weight) else -1 }?: -1

    override fun compareWithDiapason(weight: Double): CompareResult = behaviorSubject.value?.let { if (it is Mode.CompareModeImpl) it.compareWithDiapason(weight) else CompareResult.Error }?: CompareResult.Error

    override fun calculatePercentage(weight: Double): Double = behaviorSubject.value?.let { if (it is Mode.PercentModeImpl) it.calculatePercentage(weight) else -1.0 }?: -1.0

    companion object {
        /**
         * One manager for the app, built on the first read, so a mode set through it is seen by
         * every later read.
         */
        val instance: ModeManager by lazy { ModeManager() }
    }
}
