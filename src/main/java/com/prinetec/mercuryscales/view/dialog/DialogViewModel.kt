/*
 * Receives text entered in the popup keyboard and checks it according to the popup type, reporting
 * the result through the Events listener. For the login type, the md5() value of the text is
 * compared with the stored admin password. A separate call forwards an unexplained failure. Every
 * callback is skipped while events is null.
 */
package com.prinetec.mercuryscales.view.dialog

import android.util.Log
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.view.base.BaseViewModel

class DialogViewModel(
        private val settings: Settings
) : BaseViewModel() {

    var events: Events? = null

    /**
     * A null type only logs an error, and no callback fires in that case.
     */
    fun callApply(currentType: PopupKeyboard.Type?, text: String) {
        when (currentType) {
            null -> Log.e(TAG, "Apply type is null")
            PopupKeyboard.Type.LOGIN -> {
                val settingsPwd = settings.adminPassword
                val enteredPwdMD5 = text.md5()
                // This is plain string equality, so the stored password must be in exactly the
                // form md5() returns, including letter case.
                if (enteredPwdMD5 == settingsPwd) {
                    Log.d(TAG, "Password for Settings is right!")
                    events?.onSuccessPasswordSettings()
                }
                else {
                    Log.e(TAG, "Password for Settings is wrong...")
                    events?.onWrongPasswordSettings()
                }
            }
        }
    }

    fun callStrangeFail() {
        events?.onStrangeFail()
    }

    interface Events {
        fun onSuccessPasswordSettings()
        fun onWrongPasswordSettings()
        fun onStrangeFail()
    }
}
