/*
 * Defines the closed set of weighing modes so ModeManager can pick behaviour by subtype. Each mode
 * carries its own settings and calculation. Settings are mutable vars with zero defaults, and
 * every calculation treats zero settings as unusable.
 */
package com.prinetec.mercuryscales.model.mode

import com.prinetec.mercuryscales.model.mode.compare.CompareMode
import com.prinetec.mercuryscales.model.mode.compare.CompareResult
import com.prinetec.mercuryscales.model.mode.count.CountMode
import com.prinetec.mercuryscales.model.mode.percent.PercentMode
import com.prinetec.mercuryscales.model.mode.simple.SimpleMode

sealed class Mode {
    object SimpleModeImpl: Mode(), SimpleMode

    data class CountModeImpl(
        override var enteredCount: Int = 0,
        override var fixedWeight: Double = 0.0
        ): Mode(), CountMode {

        /**
         * Divides weight by the weight of one piece (fixedWeight / enteredCount). With fixedWeight
         * 100 over 2 pieces, a weight of 130 gives 2.6, which rounds to 3. Values from 0.5 through
         * 1.0 map to 1.
         */
        override fun calculateCount(weight: Double): Int {
            if (!(weight > 0.0 && enteredCount > 0 && fixedWeight > 0.0))
                return 0
            val calculatedCount = weight / (fixedWeight / enteredCount)
            if (calculatedCount >= 0.0 && calculatedCount < 0.5)
                return 0
            if (0.5 <= calculatedCount && calculatedCount <= 1.0)
                return 1

            // Round the piece count to the nearest whole number
            val integer = calculatedCount.toInt()
            // Here integer is at least 1 and calculatedCount is below integer + 1, so the
            // remainder is just the fractional part.
            val rest = calculatedCount % integer
            return if (rest >= 0.5)
                integer + 1
            else
                integer
        }
    }

    data class CompareModeImpl(
        override var upperLimit: Double = 0.0,
        override var lowerLimit: Double = 0.0
    ) : Mode(), CompareMode {

        /**
         * Zero limits or a reversed range give Error. A weight exactly on a limit counts as
         * Center, so with limits 10 and 20 a weight of 20 is Center and 20.1 is Upper. A NaN
         * weight fails all three tests and falls to Error.
         */
        override fun compareWithDiapason(weight: Double): CompareResult {
            if (upperLimit < lowerLimit)
                return CompareResult.Error
            if (upperLimit == 0.0)
                return CompareResult.Error
            if (lowerLimit == 0.0)
                return CompareResult.Error
            return if (weight > upperLimit)
                CompareResult.Upper
            else if (weight <= upperLimit && lowerLimit <= weight)
                CompareResult.Center
            else if (weight < lowerLimit)
                CompareResult.Lower
            else
                CompareResult.Error
        }
    }

    data class PercentModeImpl(
        override var weightAsOneHundredPercent: Double = 0.0
    ) : Mode(), PercentMode {

        /**
         * A weight of 50 against a base of 200 gives 25.0. A non-positive base or weight gives 0.0
         * instead of dividing.
         */
        override fun calculatePercentage(weight: Double): Double =
            if (weightAsOneHundredPercent <= 0.0 || weight <= 0.0) 0.0
            else (weight*100)/weightAsOneHundredPercent
    }
}
