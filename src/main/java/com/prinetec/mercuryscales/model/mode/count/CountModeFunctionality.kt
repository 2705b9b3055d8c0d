package com.prinetec.mercuryscales.model.mode.count

/**
 * Функционал режима "Счет" паспорта ИД5
 */
interface CountModeFunctionality{

    /**
     * Функция расчёта введенного количества
     * @param weight Вес
     * @return Количество в виде целого числа
     */
    fun calculateCount(weight: Double): Int
}
