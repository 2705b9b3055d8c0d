package com.prinetec.mercuryscales.model.server

import com.google.gson.annotations.SerializedName

/** Ответ сервера о полученных данных */
data class ServerAnswer(
    @SerializedName("code") val code: String = "",
    @SerializedName("message") val message: String = ""
){
    /**
     * Codes are strings, so compare them as text, e.g. "100", never the number 100. The first
     * digit groups them: 1 success, 2 client, 3 server; a second digit of 1 means header, 2 means
     * password.
     */
    companion object{

        // Код успеха
        const val CODE_SUCCESS = "100"

        // Ошибка клиента
        const val CODE_CLIENT_ERROR = "200"

        // Ошибка клиента в заголовке
        const val CODE_CLIENT_ERROR_IN_HEADER = "201"

        // Ошибка клиента в пароле
        const val CODE_CLIENT_ERROR_IN_PASSWORD = "202"

        // Ошибка в сервере
        const val CODE_SERVER_ERROR = "300"

        // Ошибка в сервере в заголовке
        const val CODE_SERVER_ERROR_IN_HEADER = "301"

        // Ошибка в сервере в пароле
        const val CODE_SERVER_ERROR_IN_PASSWORD = "302"
    }
}
