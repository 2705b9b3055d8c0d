package com.prinetec.mercuryscales.model.mode.simple

/**
 *  Режим "Простое взвешавание" паспорта ИД5
 */
interface SimpleMode: SimpleModeFunctionality{

}
