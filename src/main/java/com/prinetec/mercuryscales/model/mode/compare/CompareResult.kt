/*
 * Sealed set of four singleton outcomes returned by compareWithDiapason, so a when over them needs
 * no else branch.
 */
package com.prinetec.mercuryscales.model.mode.compare

/**
 * Результат сравнения
 */
sealed class CompareResult{
    object Upper: CompareResult()

    object Center: CompareResult()

    object Lower: CompareResult()

    object Error: CompareResult()
}
