/*
 * Counts down before a printer reconnect and rewrites the wait dialog's message each second with
 * the seconds left. When time runs out it asks the fragment's callbacks to retry and closes the
 * dialog.
 */
package com.prinetec.mercuryscales.view.toolbar

import android.app.AlertDialog
import android.os.CountDownTimer
import android.util.Log

class RetryCountDownTimer(
    private val dialog: AlertDialog,
    private val fragment: WorkspaceToolbarFragment,
    millisInterval: Long
) : CountDownTimer(millisInterval, 1000){
    override fun onFinish() {
        Log.e("bluetooth", "wait -------------> done")
        fragment.callbacks?.onRetryPrinterConnection()
        fragment.dismissWaitDialog()
    }

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 2500 ms shows as 2.
        val second = millisUntilFinished/1000
        Log.e("bluetooth", "retry connect in $second sec")
        dialog.setMessage("Осталось: $second секунд(ы)")
    }
}
