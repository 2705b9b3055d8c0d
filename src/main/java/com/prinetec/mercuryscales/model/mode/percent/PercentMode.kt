package com.prinetec.mercuryscales.model.mode.percent

/**
 * Режим "Проценты" паспорта ИД5
 * [weightAsOneHundredPercent] - масса для 100%
 */
interface PercentMode: PercentModeFunctionality{
    /**
     * The mass that stands for 100%; calculatePercentage reports a weight as a Double percentage.
     */
    var weightAsOneHundredPercent: Double
}
