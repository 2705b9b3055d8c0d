package com.prinetec.mercuryscales.hardware.scales

//режимы работы весов
enum class Mode{
    //режим взвешивания весовых товаров
    WEIGHT_PRODUCTS,
    /**
     * Ordinals follow declaration order, so inserting a constant shifts every later one.
     */
    COUNT,
    COMPARATOR,
    PERCENT,
    CUMULATIVE,
    TARE,
    INCREASED_RESOLUTION,
    PRICE_DECIMAL_POINT
}
