package com.prinetec.mercuryscales.model.mode.simple

/**
 * Функционал режима "Простое взвешавание" паспорта ИД5
 */
interface SimpleModeFunctionality{

}
