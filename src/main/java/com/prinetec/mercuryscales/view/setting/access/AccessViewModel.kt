/*
 * Validates password-change input, checks the current password against the stored hash, and
 * reports the outcome through two observable events. A failure goes to littleMessageEvent and a
 * success goes to passwordChangedEvent. It also reads and writes the tare preference, and it tells
 * optional callbacks when a password still equals its default.
 */
package com.prinetec.mercuryscales.view.setting.access

import androidx.lifecycle.LiveData

import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.md5
import com.prinetec.mercuryscales.utils.SingleLiveEvent
import com.prinetec.mercuryscales.view.base.BaseViewModel

class AccessViewModel(private val settings: Settings): BaseViewModel() {

    /**
     * Optional and null until set from outside; while it is null, checkPasswordDefaults has no
     * visible effect apart from its console output.
     */
    var toastCallbacks: ToastCallbacks? = null

    private val _littleMessageEvent = SingleLiveEvent<String>()
    val littleMessageEvent: LiveData<String>
        get() = _littleMessageEvent

    private val _passwordChangedEvent = SingleLiveEvent<String>()
    val passwordChangedEvent: LiveData<String>
        get() = _passwordChangedEvent

    /**
     * Checks run in order and stop at the first failure. For example, "abc"/"12345"/"12345" passes
     * the blank and match checks, then fails on length because 5 < 6.
     */
    fun changePassword(curPassword: String, newPassword: String, repeatPassword: String) {
        if (curPassword.isBlank()) {
            _littleMessageEvent.value = "Введите текущий пароль (поле не может быть пустым)"
            return
        }
        if (newPassword.isBlank()) {
            _littleMessageEvent.value = "Введите новый пароль"
            return
        }
        if (repeatPassword.isBlank()) {
            _littleMessageEvent.value = "Повторите пароль"
            return
        }

        if (newPassword != repeatPassword) {
            _littleMessageEvent.value = "Введенные пароли не совпадают"
            return
        }
        if (newPassword.length < 6) {
            _littleMessageEvent.value = "Пароль должен быть длинной не меньше 6 символов"
            return
        }

        // The stored value is compared with md5 of the input, and the new password is saved
        // through the same md5, so adminPassword always holds a hash.
        if (md5(curPassword) != settings.adminPassword) {
            _littleMessageEvent.value = "Текущий пароль не верен"
            return
        }
        settings.adminPassword = md5(newPassword)
        _passwordChangedEvent.value = "Пароль доступа в Настройки изменен успешно"


    }

    fun changePrefTareFlag(b: Boolean) {
        settings.prefTareFlag = b
    }

    fun prefTareFlag(): Boolean {
        return settings.prefTareFlag
    }

    // Notifies the callbacks when a password still has its default value
    fun checkPasswordDefaults() {
        // The two checks are independent, so both callbacks can fire in one call.
        if (settings.sellerPassword == settings.sellerPasswordDefault) {
            println(">>> seller")
            toastCallbacks?.sellerToast()
        }
        if (settings.adminPassword == settings.adminPasswordDefault) {
            println(">>> settings")
            toastCallbacks?.settingsToast()
        }
    }

    interface ToastCallbacks {
        fun sellerToast()

        fun settingsToast()
    }

}
