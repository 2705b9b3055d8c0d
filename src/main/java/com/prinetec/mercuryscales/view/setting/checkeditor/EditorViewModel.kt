/*
 * Holds the check being edited. It reads and writes the check through settings, and pushes a check
 * to UI observers through an event LiveData whenever it is loaded, undone or reset. On request it
 * hands the stored check to the registered callback.
 */
package com.prinetec.mercuryscales.view.setting.checkeditor

import android.util.Log
import androidx.lifecycle.LiveData
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.data.check.CheckObject
import com.prinetec.mercuryscales.utils.SingleLiveEvent
import com.prinetec.mercuryscales.view.base.BaseViewModel

class EditorViewModel(val settings: Settings) : BaseViewModel() {

    companion object {
        const val TAG = "EditorViewModel"
    }

    private val _liveUiCheckObjectEvent = SingleLiveEvent<CheckObject>()
    val liveUiCheckObjectEvent: LiveData<CheckObject>
        get() = _liveUiCheckObjectEvent


    /**
     * The type argument only reaches the log line. Callers use the default 1, and
     * resetUiCheckToDefault passes 2.
     */
    fun storeCheck(check: CheckObject, type: Int = 1) {
        Log.v(TAG, "::::: save Check In Model |||  type >$type<")

        settings.setMemberCheck(check)
    }

    fun loadCheck() {
        Log.v(TAG, "::::: load Check From Model")
        val check = settings.getMemberCheck()
        _liveUiCheckObjectEvent.value = check
    }

    /**
     * These are the same steps as loadCheck: the UI is replaced with the last check written
     * through storeCheck.
     */
    fun undoUiCheckChanges() {
        Log.v(TAG, "::::: undo UI Check Changes")
        val check = settings.getMemberCheck()
        _liveUiCheckObjectEvent.value = check
    }

    fun resetUiCheckToDefault() {
        Log.v(TAG, "::::: reset UI Check To Default")
        val check = PrinterMerkuri119F.makeTestData(settings.getContext())
        _liveUiCheckObjectEvent.value = check
        // The default is written after it is posted, so a later load or undo returns it rather
        // than the previous check.
        storeCheck(check, 2)
    }


    fun triggerCheckUpdateUI() {
        // Nothing happens while no callback is set.
        callback?.upload(settings.getMemberCheck())
    }

    fun triggerDatabaseUpdateUI() {
        Log.e(
            TAG,
            "||| triggerDatabaseUpdateUI ||| triggerDatabaseUpdateUI ||| triggerDatabaseUpdateUI |||"
        )
    }

    var callback: Callback? = null

    interface Callback {
        fun upload(check: CheckObject)
    }


}
