package com.prinetec.mercuryscales.model.mode.compare

/**
 *  Режим "Сравнение по границам" паспорта ИД5
 *  [upperLimit] - В - верхняя граница
 *  [lowerLimit] - Н - нижняя граница
 */
interface CompareMode: CompareModeFunctionality{
    /**
     * Both limits are mutable; compareWithDiapason judges a weight against whatever values they
     * hold at that moment.
     */
    var upperLimit: Double
    var lowerLimit: Double
}
