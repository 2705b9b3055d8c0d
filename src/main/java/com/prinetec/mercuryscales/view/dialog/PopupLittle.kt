/*
 * Shows a one-button alert with a title and message, and the button dismisses it. Styling is
 * applied after show, because AlertDialog creates its buttons only once shown.
 */
package com.prinetec.mercuryscales.view.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.prinetec.mercuryscales.utils.applyStyle

object PopupLittle {

    fun showOk(ctx: Context, title: String, message: String) {
        val dialog = AlertDialog.Builder(ctx).also {
            it.setTitle(title)
            it.setMessage(message)
            // Placed in the negative slot, so the styling below targets BUTTON_NEGATIVE.
            it.setNegativeButton(android.R.string.yes) { dialog, option ->
                dialog.dismiss()
            }
        }.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.applyStyle(ctx)
    }

}
