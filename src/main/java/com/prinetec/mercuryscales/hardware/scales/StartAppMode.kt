package com.prinetec.mercuryscales.hardware.scales

//режимы работы весов при запуске приложения
enum class StartAppMode{
    //режим после запуска приложения, в нём можно выбрать режим
    // 1) работы с весами (StartAppMode.SCALE) 2) или настройки (StartAppMode.SETTING)
    WELCOME,
    //Режим работы с весами
    SCALE,
    //Режим настройки приложения
    SETTING
}
