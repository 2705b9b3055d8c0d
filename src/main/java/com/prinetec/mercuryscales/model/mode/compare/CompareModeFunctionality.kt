package com.prinetec.mercuryscales.model.mode.compare

/**
 * Функционал режима "Сравнение по границам" паспорта ИД5
 */
interface CompareModeFunctionality{

    /**
     * @param weight    Находится ли переданный параметр weight в диапазоне между верхним
     * и нижнем границами
     * @return CompareResult
     */
    fun compareWithDiapason(weight: Double): CompareResult
}
