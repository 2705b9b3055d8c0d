package com.prinetec.mercuryscales.model.mode.percent

/**
 * Функционал режима "Проценты" паспорта ИД5
 */
interface PercentModeFunctionality{

    /**
     * Функция расчёта процентов
     * @param weight Вес
     * @return Значение процентов в виде вещественного числа
     */
    fun calculatePercentage(weight: Double): Double
}
