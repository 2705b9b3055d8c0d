package com.prinetec.mercuryscales.model.server

import com.google.gson.annotations.SerializedName

/** Заголовок данных, передаваемых в порт клиента */
data class SocketHeader(

    /** элемент маршрута - раздел и подраздел: route = section/subsection */
    @SerializedName("route") val route: String = "",

    /** номер пакета для последовательного чтения из сокета */
    @SerializedName("pack_num") val packNum: Int = 0,

    /** Флаг, информирующий о том, что это последний пакет */
    @SerializedName("last_pack") val lastPack: Boolean = false,

    /** пароль для доступа */
    @SerializedName("pass") val pass: String = ""
)
