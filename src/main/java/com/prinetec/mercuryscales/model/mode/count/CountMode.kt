package com.prinetec.mercuryscales.model.mode.count

/**
 *  Режим "Счет" паспорта ИД5
 *  [enteredCount] - Введенное количество
 *  [fixedWeight] - Зафиксированный вес
 */
interface CountMode: CountModeFunctionality{
    /**
     * Both fields are mutable; calculateCount returns Int, so a count is always a whole number.
     */
    var enteredCount: Int
    var fixedWeight: Double
}
